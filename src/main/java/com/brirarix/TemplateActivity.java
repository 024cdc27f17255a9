package com.brirarix;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

/**
 * The seller writes the listing description template. MainActivity.specificSelected fills its
 * $TITLE, $DESCRIPTION, $ITEMTITLE, $MAKE, $MODEL and $YEAR, and MotoService its $IMAGE1, $IMAGE2...
 * Saving it goes on to the main screen.
 */
public class TemplateActivity extends MotoActivity {
    private EditText _template;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_template);
        _template = (EditText) findViewById(R.id.template);
        _template.setText(getstr(TEMPLATE));
        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    void save() {
        String template = _template.getText().toString();
        if (template.isEmpty()) {
            Toast.makeText(this, "Template not set", Toast.LENGTH_SHORT).show();
            return;
        }
        put(TEMPLATE, template);
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
