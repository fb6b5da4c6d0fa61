/*
 * Reads an HTML page from the app's assets, turns it into styled text and shows it in one text
 * view. The screen is titled by the caller's "title" extra, and the Up arrow closes it as on the
 * contact screen.
 */
package pl.draterel.store_logger.activities;

import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import kotlin.io.ByteStreamsKt;
import pl.draterel.store_logger.R;

/**
 * Shows the asset page named by extra "file" under the title from extra "title".
 */
public class HelpActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        setTitle(getIntent().getStringExtra("title"));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // try-with-resources closes the asset stream whether reading succeeds or fails.
        try (InputStream in = getAssets().open(getIntent().getStringExtra("file"))) {
            // The whole file is read into memory and decoded as UTF-8 before parsing.
            String html = new String(ByteStreamsKt.readBytes(in), StandardCharsets.UTF_8);
            ((TextView) findViewById(R.id.textViewHelp)).setText(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));
        } catch (IOException e) {
            // On a read failure only the stack trace is logged, and the text view keeps what the
            // layout gave it.
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
