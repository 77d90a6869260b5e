/*
 * Writes the symbol and name into the two shared lists, which must stay the same length with
 * matching positions. Edit mode finds the old symbol by value, rejects an empty symbol or one that
 * already stands elsewhere in the list, and sets RESULT_OK only when something was stored.
 */
package com.sohu.inputmethod.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.sohu.inputmethod.sogoupad.R;

import java.util.List;

/**
 * Adds (ACTION_INSERT) or edits (ACTION_EDIT) one symbol of the list UserSymbolList shows, in place
 * in UserSymbolList.getSymbols() / getSymNames(); UserSymbolList saves them on return.
 */
public class UserSymbolEdit extends Activity implements View.OnClickListener {
    private EditText mSymbolEdit;
    private EditText mNameEdit;
    /**
     * Null in insert mode; in edit mode the symbol as it was when opened.
     */
    private String mOldSymbol;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.user_symbol_edit);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.user_symbol_edit_header);
        mSymbolEdit = (EditText) findViewById(R.id.edit);
        mNameEdit = (EditText) findViewById(R.id.name);
        findViewById(R.id.save).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);
        if (Intent.ACTION_EDIT.equals(getIntent().getAction())) {
            mOldSymbol = getIntent().getStringExtra(UserSymbolList.KEY_EDITED_SYMBOL);
            mSymbolEdit.setText(mOldSymbol);
            mNameEdit.setText(getIntent().getStringExtra(UserSymbolList.KEY_EDITED_SYMBOL_NAME));
        }
    }

    public void onClick(View v) {
        if (v.getId() == R.id.save) {
            String symbol = mSymbolEdit.getText().toString();
            String name = mNameEdit.getText().toString();
            List<CharSequence> symbols = UserSymbolList.getSymbols();
            List<CharSequence> names = UserSymbolList.getSymNames();
            // An old symbol no longer found gives -1, and the edit is then appended as a new
            // entry.
            int index = mOldSymbol == null ? -1 : symbols.indexOf(mOldSymbol);
            // Keeping the symbol while changing only its name is allowed because same then equals
            // index; with [",", "."], editing "," to "." gives index 0 and same 1 and is refused.
            int same = symbols.indexOf(symbol);
            if (symbol.length() == 0 || (same >= 0 && same != index)) {
                Toast.makeText(this, symbol.length() == 0 ? R.string.msg_empty_symbol
                        : R.string.msg_duplicate_symbol, Toast.LENGTH_SHORT).show();
                return;
            }
            if (name.length() == 0) {
                // An empty name falls back to the symbol, so each symbol always has a label.
                name = symbol;
            }
            if (index >= 0) {
                symbols.set(index, symbol);
                names.set(index, name);
            } else {
                symbols.add(symbol);
                names.add(name);
            }
            setResult(RESULT_OK);
        }
        // Cancel also ends here without setResult, so the caller gets RESULT_CANCELED.
        finish();
    }
}
