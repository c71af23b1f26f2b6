/*
 * Decides whether the user must type a player code. With a code stored and no change request it
 * opens MainActivity at once; otherwise it shows the form and opens the player only after a
 * non-blank code is saved. Both routes meet in openPlayer, which replaces the whole task and
 * closes this screen.
 */
package com.brirotor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class CodeInputActvity extends BaseActivity {
    SharedPreferences sharedpreferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedpreferences = getSharedPreferences("code_prefrances", Context.MODE_PRIVATE);
        String code = sharedpreferences.getString("code", "");
        // a stored code goes straight on to the player, unless the drawer asked to change it
        if (!code.isEmpty() && !"1".equals(getIntent().getStringExtra("change"))) {
            openPlayer();
            return;
        }
        setContentView(R.layout.activity_code_input);
        final EditText edtCode = findViewById(R.id.edtCode);
        Button btnSubmit = findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The input is trimmed before the check, so " ABC " is saved as "ABC" and input of
                // only spaces counts as empty.
                String newCode = edtCode.getText().toString().trim();
                if (newCode.isEmpty()) {
                    // The empty case shows an error on the field and leaves both the stored code
                    // and the screen as they were.
                    edtCode.setError(getString(R.string.empty_code));
                    return;
                }
                // written before the player starts, as the player reads it in onCreateView
                sharedpreferences.edit().putString("code", newCode).commit();
                openPlayer();
            }
        });
    }

    /**
     * Called from onCreate before any layout is set, as well as from the button, so it touches no
     * views.
     */
    private void openPlayer() {
        Intent intent = new Intent(this, MainActivity.class);
        // the only activity: a player that is running reloads with the new code
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
