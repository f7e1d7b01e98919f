/*
 * Opens the search screen: a click on the cauta button starts cautareSimpla with the text of the
 * termen field as the "cautare" extra, and the back key opens a TestAlert.
 */
package com.zennenex;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

public class Default extends AppCompatActivity {
    parolaEditText termen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.principal);
        termen = (parolaEditText) findViewById(R.id.termen);
        findViewById(R.id.cauta).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Default.this, cautareSimpla.class);
                intent.putExtra("cautare", termen.getText().toString());
                startActivity(intent);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so back never finishes this screen by itself.
        new TestAlert(this);
    }
}
