/*
 * Shows a list of two help topics and opens a detail screen for the tapped one. onCreate fills the
 * list with two localized strings and sends row clicks to openHelpDetail. openHelpDetail maps the
 * row position to an HTML file name and passes it to HelpActivity. Leaving through finish,
 * including via the up button, plays a slide that reverses the forward one.
 */
package pl.draterel.store_logger.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import pl.draterel.store_logger.R;
import unnamed.ViewIds;

public class HelpListActivity extends AppCompatActivity {

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish so this slide replaces the default exit animation.
        overridePendingTransition(R.anim.slide_from_left_to_center, R.anim.slide_from_center_to_right);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help_list);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.item_help, new String[] {
                getString(R.string.help_legend_2),
                getString(R.string.help_legend_3)
        });
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ListView lv = findViewById(ViewIds.listViewHelp);
        lv.setAdapter(adapter);
        // openHelpDetail has the OnItemClickListener signature, so it is passed as a method
        // reference.
        lv.setOnItemClickListener(this::openHelpDetail);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        setTitle(R.string.main_instruction);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Goes through the overridden finish so the back slide still plays.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public final void openHelpDetail(AdapterView<?> adapterView, View view, int position, long id) {
        Intent intent = new Intent(getApplicationContext(), HelpActivity.class);
        intent.putExtra("title", getString(R.string.main_instruction));
        // Position is zero-based, so row 0 opens "help1.html" and row 1 opens "help2.html"; a
        // third row would request "help3.html".
        intent.putExtra("file", "help" + (position + 1) + ".html");
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left);
    }


}
