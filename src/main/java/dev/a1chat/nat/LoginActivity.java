/*
 * Sign-in screen: username and password to POST /api/auth/login. The token is stored, push is
 * registered for the account and MainActivity opens; a refused sign-in shows the server's error.
 */
package dev.a1chat.nat;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/** Sign-in. */
public class LoginActivity extends Page {
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        title("A1Chat");
        EditText user = Ui.edit(this, "اسم المستخدم", false);
        box.addView(user, Ui.lp(this, -1, -2, 16));
        EditText pass = Ui.edit(this, "كلمة السر", true);
        box.addView(pass, Ui.lp(this, -1, -2, 8));
        TextView err = line("", 13, 0xFFFF8A8A);
        Button go = btn("دخول", null);
        go.setOnClickListener(v -> {
            go.setEnabled(false);
            err.setText("");
            call("POST", "/api/auth/login", Social.o("username", user.getText().toString().trim(),
                    "password", pass.getText().toString()), (r, e) -> {
                go.setEnabled(true);
                if (r == null) { err.setText(e); return; }
                Api.setToken(r.optString("token"));
                Push.register(this);
                startActivity(new Intent(this, MainActivity.class));
                finish();
            });
        });
    }
}
