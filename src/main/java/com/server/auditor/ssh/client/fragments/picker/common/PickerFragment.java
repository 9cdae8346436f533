/*
 * Base for the list pickers. Subclasses supply the items through loadItems and their text through
 * getLabel, may mark a current item with isCurrent, and may ask to close after a tap. onCreateView
 * builds a white single-choice ListView from these. A tap goes to onItemChosen, which hands the
 * item to the listener and then pops the back stack if closesOnChoice says so.
 */
package com.server.auditor.ssh.client.fragments.picker.common;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of stored items; a tap hands the item to the choice listener.
 */
public abstract class PickerFragment<T> extends Fragment {

    public interface ChoiceListener<T> {
        void onChoice(T data);
    }

    /**
     * May be null; a tap then reaches no listener, and the picker still closes if closesOnChoice
     * allows it.
     */
    private ChoiceListener<? super T> choiceListener;

    public void setChoiceListener(ChoiceListener<? super T> choiceListener) {
        this.choiceListener = choiceListener;
    }

    protected abstract List<T> loadItems();

    protected abstract CharSequence getLabel(T item);

    /** The item shown as the current choice; none by default. */
    protected boolean isCurrent(T item) {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Items are loaded again each time the view is created. The click handler indexes this
        // same list, so a tapped position matches its label.
        List<T> items = loadItems();
        List<CharSequence> labels = new ArrayList<>();
        for (T item : items) {
            labels.add(getLabel(item));
        }
        ListView listView = new ListView(getContext());
        listView.setBackgroundColor(Color.WHITE);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<>(getContext(),
                android.R.layout.simple_list_item_single_choice, labels));
        // Each item isCurrent accepts is checked, which shows the existing choice when the list
        // opens.
        for (int i = 0; i < items.size(); i++) {
            if (isCurrent(items.get(i))) {
                listView.setItemChecked(i, true);
            }
        }
        listView.setOnItemClickListener((parent, view, position, id) -> onItemChosen(items.get(position)));
        return listView;
    }

    private void onItemChosen(T item) {
        if (choiceListener != null) {
            choiceListener.onChoice(item);
        }
        // The listener runs first, so the choice is handed over before the picker leaves the back
        // stack.
        if (closesOnChoice()) {
            getFragmentManager().popBackStack();
        }
    }

    /** For pickers whose listener leaves the back stack alone. */
    protected boolean closesOnChoice() {
        return false;
    }
}
