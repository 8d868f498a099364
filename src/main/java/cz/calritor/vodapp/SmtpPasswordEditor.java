/*
 * Builds a vertical Android form with a label, a password field, a reveal checkbox and an
 * explanation line. It keeps a saved password that is never shown in the field. value returns the
 * typed text, or the saved password when the field is empty. saved stores a new saved value, hides
 * and clears the field and refreshes the hint texts. The checkbox is enabled only while the field
 * holds text, so only a freshly typed password can be revealed.
 */
package cz.calritor.vodapp;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Provides hidden password entry plus an explicit view control and saved-value state. */
final class SmtpPasswordEditor extends LinearLayout {
    private String saved;
	final EditText input;
    final CheckBox show;
    private final TextView explanation;
	
	SmtpPasswordEditor(Context context, String savedPassword) {
		super(context);
        saved = savedPassword;
		setOrientation(VERTICAL);
		// 44 dp converted to pixels for both touch targets.
		int touchHeight = Math.round(44 * getResources().getDisplayMetrics().density);
        TextView label = new TextView(context);
        label.setText(I18n.t("Heslo"));
        label.setTextColor(0xff172f3c);
        addView(label);
		input = new EditText(context);
		input.setSingleLine();
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		input.setTextSize(15);
		input.setContentDescription(I18n.t("Heslo"));
		// Without saved view state, the typed password is not restored after recreation; autofill
		// is switched off as well.
		input.setSaveEnabled(false);
		input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
		addView(input, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, touchHeight));
        show = new CheckBox(context);
        show.setText(I18n.t("Zobrazit heslo"));
		show.setTextSize(14);
        show.setTextColor(0xff172f3c);
        // Starts disabled because the field starts empty.
        show.setEnabled(false);
		show.setSaveEnabled(false);
        show.setOnCheckedChangeListener((button, visible) -> {
            // Changing the transformation moves the cursor, so the previous position is restored,
            // clamped to the current length.
            int selection = input.getSelectionStart();
            input.setTransformationMethod(visible
            		? null : PasswordTransformationMethod.getInstance());
            input.setSelection(Math.max(0, Math.min(selection, input.length())));
		});
        addView(show, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, touchHeight));
        explanation = new TextView(context);
		explanation.setTextColor(0xff607782);
		explanation.setTextSize(13);
        addView(explanation);
		updateHint();
        input.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence value, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence value, int start, int before, int count) {
                show.setEnabled(value.length() > 0);
				// Unchecks when the field is emptied, so the next typed text starts hidden.
				if (value.length() == 0) show.setChecked(false);
			}
		
            @Override
            public void afterTextChanged(Editable value) {}
		});
	}
	
	String value() {
		String current = input.getText().toString();
		// An empty field keeps the saved password; typed text replaces it.
		return current.isEmpty() ? saved : current;
	}

	void saved(String password) {
		saved = password;
		// Unchecking before clearing leaves the field masked for the next entry.
		show.setChecked(false);
		input.setText("");
		updateHint();
	}

	private void updateHint() {
		// saved must not be null; it selects hint and explanation texts for the saved and unsaved
		// states.
		input.setHint(I18n.t(saved.isEmpty() ? "Zadejte heslo SMTP" : "Heslo je uloženo"));
		explanation.setText(I18n.t(saved.isEmpty()
				? "Zobrazit lze pouze právě zadávané heslo."
				: "Uložené heslo nelze zobrazit. Pro změnu zadejte nové; prázdné pole ponechá původní."));
	}
}
