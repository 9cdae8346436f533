package com.server.auditor.ssh.client.widget.validation;

import android.support.annotation.StringRes;
import android.widget.EditText;

/**
 * Checks the text of one field; a failed check can show its message on the field.
 */
public class FieldValidator {

    private final EditText field;

    public FieldValidator(EditText field) {
        this.field = field;
    }

    /**
     * Shows the message on the field when the text fails the check, clears it otherwise.
     */
    public boolean validate(@StringRes int messageRes, Validator<String> validator) {
        boolean valid = validateSilently(validator);
        field.setError(valid ? null : field.getContext().getString(messageRes));
        return valid;
    }

    public boolean validateSilently(Validator<String> validator) {
        return validator.isValid(field.getText().toString());
    }
}
