/*
 * Collects a PDF's glyphs into nested JSON builders, using the fields page, lines and line as the
 * page and line currently being filled. Callers must nest the calls: startPage, then for each line
 * startLine, add for each glyph and endLine, then endPage, and after all pages endJson before
 * build. If endJson is skipped, the built object has no "pages" key.
 */
package pdfread;

import java.io.IOException;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import org.apache.pdfbox.pdmodel.graphics.state.PDGraphicsState;
import org.apache.pdfbox.text.TextPosition;

/**
 * Builds the JSON of one PDF: {"pages": [{"height", "width", "lines": [[glyph, ...], ...]}, ...]},
 * each glyph with its text, position, size, font, font size and fill colour as "#rrggbb".
 */
public class PDFTextJson {

  private final JsonObjectBuilder json = Json.createObjectBuilder();
  private final JsonArrayBuilder pages = Json.createArrayBuilder();
  private JsonObjectBuilder page;
  private JsonArrayBuilder lines;
  private JsonArrayBuilder line;

  public void startPage(int height, int width) {
    page = Json.createObjectBuilder().add("height", height).add("width", width);
    lines = Json.createArrayBuilder();
  }

  public void endPage() {
    pages.add(page.add("lines", lines));
  }

  public void startLine() {
    line = Json.createArrayBuilder();
  }

  public void endLine() {
    lines.add(line);
  }

  public void add(TextPosition text, PDGraphicsState graphicsState) throws IOException {
    // The colour is the fill colour's packed RGB integer, zero-padded to six hex digits, so pure
    // blue 0x0000ff becomes "#0000ff".
    line.add(Json.createObjectBuilder()
        .add("text", text.getUnicode())
        .add("x", text.getX())
        .add("y", text.getY())
        .add("width", text.getWidth())
        .add("height", text.getHeight())
        .add("font", text.getFont().getName())
        .add("fontSize", text.getFontSizeInPt())
        .add("color", String.format("#%06x", graphicsState.getNonStrokingColor().toRGB())));
  }

  public void endJson() {
    json.add("pages", pages);
  }

  public JsonObject build() {
    return json.build();
  }
}
