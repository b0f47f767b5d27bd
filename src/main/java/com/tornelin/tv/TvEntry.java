package com.tornelin.tv;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The text entry: a title, one edit field and a hint line in a box over the dimmed screen. While
 * it is open the activity hands every key but Back through the normal dispatch, so the focused
 * field types them; OK, Enter or the keyboard's Done confirms.
 */
final class TvEntry extends FrameLayout {

    /** Gets the confirmed text, trimmed; empty is a valid answer. */
    interface Done {
        void done(String text);
    }

    private final Runnable onBack;
    private final LinearLayout box;
    private final TextView title, hint;
    private final EditText field;
    private Done done;

    TvEntry(Context c, Runnable onBack) {
        super(c);
        this.onBack = onBack;
        setBackgroundColor(0x99100830);
        box = new LinearLayout(c);
        box.setOrientation(LinearLayout.VERTICAL);
        // Clickable, so a tap on the box is not read as a tap beside it.
        box.setClickable(true);
        title = new TextView(c);
        hint = new TextView(c);
        field = new EditText(c) {
            // Back reaches the keyboard before the activity, and the keyboard would only hide
            // itself; here it leaves the entry, as Back does everywhere else.
            @Override public boolean onKeyPreIme(int code, KeyEvent e) {
                if (code != KeyEvent.KEYCODE_BACK) {
                    return super.onKeyPreIme(code, e);
                }
                if (e.getAction() == KeyEvent.ACTION_UP && !e.isCanceled()) {
                    onBack.run();
                }
                return true;
            }
        };
        field.setImeOptions(EditorInfo.IME_ACTION_DONE);
        field.setOnEditorActionListener((v, id, e) -> {
            if (id != EditorInfo.IME_ACTION_DONE) {
                return false;
            }
            confirm();
            return true;
        });
        box.addView(title);
        box.addView(field);
        box.addView(hint);
        addView(box, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
        setVisibility(GONE);
    }

    boolean isOpen() {
        return getVisibility() == VISIBLE;
    }

    /** Shows the box with the field holding {@code initial} and takes the focus for it. */
    void open(String titleText, String initial, String hintText, boolean numeric, Done then) {
        done = then;
        // setInputType also makes the field single-line; the look is applied after it.
        field.setInputType(numeric ? InputType.TYPE_CLASS_NUMBER
                : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        style();
        title.setText(TvLook.ui(titleText));
        hint.setText(TvLook.ui(hintText));
        field.setText(initial);
        field.setSelection(field.length());
        setVisibility(VISIBLE);
        field.requestFocus();
        // The keyboard is asked for once the field is laid out with the focus.
        field.post(() -> keyboard().showSoftInput(field, InputMethodManager.SHOW_IMPLICIT));
    }

    /** Hides the box and the keyboard without an answer. */
    void cancel() {
        done = null;
        keyboard().hideSoftInputFromWindow(field.getWindowToken(), 0);
        setVisibility(GONE);
    }

    private void confirm() {
        Done d = done;
        String text = field.getText().toString().trim();
        cancel();
        // Answered after this key's dispatch, so the answer may open another overlay.
        if (d != null) {
            post(() -> d.done(text));
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        int code = e.getKeyCode();
        if (isOpen() && (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER
                || code == KeyEvent.KEYCODE_NUMPAD_ENTER)) {
            // Confirmed on the press; the activity swallows the release.
            if (e.getAction() == KeyEvent.ACTION_DOWN) {
                confirm();
            }
            return true;
        }
        return super.dispatchKeyEvent(e);
    }

    /** A tap beside the box backs out; no touch reaches the screen below. */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_UP) {
            onBack.run();
        }
        return true;
    }

    private InputMethodManager keyboard() {
        return (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /** Sizes in percent of the screen height, colours and faces from the current look. */
    private void style() {
        View screen = (View) getParent();
        float u = screen.getHeight() / 100f;
        TvLook.Look L = TvLook.L;
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(L.menuBody);
        bg.setStroke((int) (0.5f * u), L.menuEdge);
        bg.setCornerRadius(L.radius * 1.4f * u);
        box.setBackground(bg);
        int pad = (int) (3 * u);
        box.setPadding(pad, pad, pad, pad);
        LayoutParams bp = (LayoutParams) box.getLayoutParams();
        bp.width = (int) (screen.getWidth() * 0.64f);
        box.setLayoutParams(bp);

        title.setTypeface(L.title);
        title.setTextColor(L.text);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, 4.4f * u);
        GradientDrawable well = new GradientDrawable();
        well.setColor(L.tile);
        well.setCornerRadius(L.radius * u);
        field.setBackground(well);
        field.setTypeface(L.body);
        field.setTextColor(L.tileText);
        field.setTextSize(TypedValue.COMPLEX_UNIT_PX, 4 * u);
        field.setPadding((int) (1.6f * u), (int) u, (int) (1.6f * u), (int) u);
        hint.setTypeface(L.body);
        hint.setTextColor(L.textSoft);
        hint.setTextSize(TypedValue.COMPLEX_UNIT_PX, 2.4f * u);
        ((LinearLayout.LayoutParams) field.getLayoutParams()).topMargin = (int) (2 * u);
        ((LinearLayout.LayoutParams) hint.getLayoutParams()).topMargin = (int) (1.6f * u);
    }
}
