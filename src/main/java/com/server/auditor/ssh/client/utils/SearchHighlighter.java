/*
 * Builds styled text in which each case-insensitive occurrence of any search string gets the
 * accent color. It can first join several text pieces with a separator.
 */
package com.server.auditor.ssh.client.utils;

import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusApplication;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchHighlighter {

    /**
     * @param searchStrings literal strings to be highlighted, matched case-insensitively
     * @param text          input text
     * @return span with highlighted occurrences of searchStrings
     */
    @NonNull
    public static SpannableStringBuilder highlight(final String[] searchStrings, final CharSequence text) {
        final SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(text);

        if (searchStrings != null) {
            // LITERAL treats regex characters as plain text, so "a.b" matches only that exact
            // sequence, in any case.
            final int flags = Pattern.CASE_INSENSITIVE | Pattern.LITERAL;
            for (final String searchString : searchStrings) {
                // Null and empty search strings are skipped. Each remaining string is scanned on
                // its own, so matches of different strings may overlap, and each match gets its
                // own span.
                if (!TextUtils.isEmpty(searchString)) {
                    Matcher matcher = Pattern.compile(searchString, flags).matcher(text);
                    while (matcher.find()) {
                        final int color = ContextCompat.getColor(TermiusApplication.getInstance(), R.color.accent);
                        spannableStringBuilder.setSpan(new ForegroundColorSpan(color), matcher.start(), matcher.end(),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
        }
        return spannableStringBuilder;
    }

    @NonNull
    public static SpannableStringBuilder highlightJoined(final String[] searchStrings, final String separator, final int flags, final CharSequence... text) {
        return highlight(searchStrings, joinSequences(separator, text));
    }

    @NonNull
    private static CharSequence joinSequences(final String separator, final CharSequence... sequences) {
        final SpannableStringBuilder builder = new SpannableStringBuilder();
        for (CharSequence sequence : sequences) {
            // The separator is added only once the builder has content. Leading empty pieces
            // therefore add nothing, but a later empty piece still adds one. For example, "a", "",
            // "b" with ", " gives "a, , b", while "", "b" gives "b".
            final boolean builderIsEmpty = builder.length() == 0;
            if (!builderIsEmpty)
                builder.append(separator);
            if (!TextUtils.isEmpty(sequence)) {
                builder.append(sequence);
            }
        }
        return builder;
    }
}
