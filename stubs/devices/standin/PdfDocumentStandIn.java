// Stand-in for Android's native PDF writer under Robolectric (a shadow of android.graphics.pdf.PdfDocument).
package standin;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Android's PDF writer under Robolectric (android.graphics.pdf.PdfDocument draws with
 * native Skia code that Robolectric does not have: there startPage throws "document is closed").
 * A Robolectric shadow: each page gets a Canvas that keeps the text drawn on it, at its place and
 * size; writeTo writes those pages as a plain PDF 1.4 (Helvetica, WinAnsi; lines and shapes are not
 * kept). Use with @Config(shadows = PdfDocumentStandIn.class).
 */
@Implements(PdfDocument.class)
public class PdfDocumentStandIn {
    private final List<TextCanvas> pages = new ArrayList<>();

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo pageInfo) throws Exception {
        Constructor<PdfDocument.Page> page = PdfDocument.Page.class.getDeclaredConstructor(Canvas.class, PdfDocument.PageInfo.class);
        page.setAccessible(true);
        return page.newInstance(new TextCanvas(pageInfo.getPageWidth(), pageInfo.getPageHeight()), pageInfo);
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        pages.add((TextCanvas) page.getCanvas());
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        Charset ansi = Charset.forName("windows-1252");
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        int objects = 3 + 2 * pages.size();
        write(pdf, "%PDF-1.4\n");
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages.size(); i++) {
            kids.append(4 + 2 * i).append(" 0 R ");
        }
        offsets.add(pdf.size());
        write(pdf, "1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n");
        offsets.add(pdf.size());
        write(pdf, "2 0 obj\n<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>\nendobj\n");
        offsets.add(pdf.size());
        write(pdf, "3 0 obj\n<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>\nendobj\n");
        for (int i = 0; i < pages.size(); i++) {
            TextCanvas page = pages.get(i);
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            for (TextCanvas.Text t : page.texts) {
                byte[] text = t.text.getBytes(ansi);
                write(content, String.format(java.util.Locale.ROOT, "BT /F1 %.1f Tf %.2f %.2f Td (", t.size, t.x, page.height - t.y));
                for (byte b : text) {
                    if (b == '(' || b == ')' || b == '\\') {
                        content.write('\\');
                    }
                    content.write(b);
                }
                write(content, ") Tj ET\n");
            }
            offsets.add(pdf.size());
            write(pdf, (4 + 2 * i) + " 0 obj\n<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + page.width + " " + page.height
                    + "] /Resources << /Font << /F1 3 0 R >> >> /Contents " + (5 + 2 * i) + " 0 R >>\nendobj\n");
            offsets.add(pdf.size());
            write(pdf, (5 + 2 * i) + " 0 obj\n<< /Length " + content.size() + " >>\nstream\n");
            content.writeTo(pdf);
            write(pdf, "\nendstream\nendobj\n");
        }
        int xref = pdf.size();
        write(pdf, "xref\n0 " + (objects + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) {
            write(pdf, String.format(java.util.Locale.ROOT, "%010d 00000 n \n", offset));
        }
        write(pdf, "trailer\n<< /Size " + (objects + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
        pdf.writeTo(out);
    }

    @Implementation
    protected void close() {
    }

    private static void write(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(Charset.forName("windows-1252"));
        out.write(b, 0, b.length);
    }

    /** A page canvas that keeps the text drawn on it (with translate/scale/save/restore applied). */
    static final class TextCanvas extends Canvas {
        static final class Text {
            final String text;
            final float x, y, size;

            Text(String text, float x, float y, float size) {
                this.text = text;
                this.x = x;
                this.y = y;
                this.size = size;
            }
        }

        final int width, height;
        final List<Text> texts = new ArrayList<>();
        private float[] state = {0, 0, 1, 1};
        private final ArrayDeque<float[]> saved = new ArrayDeque<>();

        TextCanvas(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override public int getWidth() { return width; }

        @Override public int getHeight() { return height; }

        @Override public boolean getClipBounds(Rect bounds) {
            bounds.set(-100000, -100000, 100000, 100000);
            return true;
        }

        @Override public int save() {
            saved.push(state.clone());
            return saved.size();
        }

        @Override public void restore() {
            state = saved.pop();
        }

        @Override public void restoreToCount(int count) {
            while (saved.size() >= count) {
                restore();
            }
        }

        @Override public void translate(float dx, float dy) {
            state[0] += dx * state[2];
            state[1] += dy * state[3];
        }

        @Override public void scale(float sx, float sy) {
            state[2] *= sx;
            state[3] *= sy;
        }

        @Override public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
            add(text.subSequence(start, end).toString(), x, y, paint);
        }

        @Override public void drawText(String text, float x, float y, Paint paint) {
            add(text, x, y, paint);
        }

        @Override public void drawText(String text, int start, int end, float x, float y, Paint paint) {
            add(text.substring(start, end), x, y, paint);
        }

        @Override public void drawText(char[] text, int index, int count, float x, float y, Paint paint) {
            add(new String(text, index, count), x, y, paint);
        }

        @Override public void drawTextRun(CharSequence text, int start, int end, int contextStart, int contextEnd, float x, float y, boolean isRtl, Paint paint) {
            add(text.subSequence(start, end).toString(), x, y, paint);
        }

        @Override public void drawTextRun(char[] text, int index, int count, int contextIndex, int contextCount, float x, float y, boolean isRtl, Paint paint) {
            add(new String(text, index, count), x, y, paint);
        }

        private void add(String text, float x, float y, Paint paint) {
            // under Robolectric a layout's work paint may report size 0: 12 pt then
            float size = paint.getTextSize() > 0 ? paint.getTextSize() : 12;
            texts.add(new Text(text, state[0] + x * state[2], state[1] + y * state[3], size * state[3]));
        }
    }
}
