/*
 * Builds a two-page PDF with known fonts, colours and line breaks, runs
 * TextPositionFontColorExtractor.main on it and checks the JSON it writes. The checks cover page
 * sizes, the grouping of glyphs into lines, and each glyph's font, size and colour. The second
 * test checks that the output lands beside a bare file name when no output directory is given.
 * describe flattens a line into one string so that each line needs a single assertion.
 */
package pdfread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonReader;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TextPositionFontColorExtractorTest {

  @Test
  void writesGlyphsWithFontAndColourPageByPageAndLineByLine(@TempDir Path dir) throws Exception {
    Path pdfFile = dir.resolve("colours.pdf");
    try (PDDocument pdf = new PDDocument()) {
      // Letter is 612 by 792 points. A5 is about 419.5 by 595.3 points and is expected as 419 and
      // 595.
      PDPage page1 = new PDPage(PDRectangle.LETTER);
      pdf.addPage(page1);
      // The second page has no text; only its size is checked.
      pdf.addPage(new PDPage(PDRectangle.A5));
      try (PDPageContentStream content = new PDPageContentStream(pdf, page1)) {
        content.beginText();
        content.setFont(PDType1Font.HELVETICA, 12);
        content.newLineAtOffset(50, 700);
        // The colour changes between "Hi" and "Yo" on the same baseline, so one line must carry
        // per-glyph colours: two blue glyphs, then two red.
        content.setNonStrokingColor(Color.BLUE);
        content.showText("Hi");
        content.setNonStrokingColor(Color.RED);
        content.showText("Yo");
        content.setFont(PDType1Font.HELVETICA, 20);
        // Moving down 40 points while switching to a 20-point font starts the second expected
        // line, "Ok" in black.
        content.newLineAtOffset(0, -40);
        content.setNonStrokingColor(Color.BLACK);
        content.showText("Ok");
        content.endText();
      }
      pdf.save(pdfFile.toFile());
    }
    Path out = dir.resolve("out");

    TextPositionFontColorExtractor.main(new String[] {pdfFile.toString(), out.toString()});

    JsonArray pages;
    // Closing the JsonReader also closes the FileReader it wraps.
    try (JsonReader reader = Json.createReader(new FileReader(out.resolve("colours.json").toFile()))) {
      pages = reader.readObject().getJsonArray("pages");
    }
    assertEquals(2, pages.size());
    JsonObject page1 = pages.getJsonObject(0);
    assertEquals(792, page1.getInt("height"));
    assertEquals(612, page1.getInt("width"));
    assertEquals(595, pages.getJsonObject(1).getInt("height"));
    assertEquals(419, pages.getJsonObject(1).getInt("width"));
    JsonArray lines = page1.getJsonArray("lines");
    assertEquals(2, lines.size());
    // Each character is a separate glyph, so "Hi" and "Yo" appear as the four texts "H i Y o".
    assertEquals("H i Y o 12 Helvetica #0000ff #0000ff #ff0000 #ff0000", describe(lines.getJsonArray(0)));
    assertEquals("O k 20 Helvetica #000000 #000000", describe(lines.getJsonArray(1)));
  }

  @Test
  void writesNextToABareFileNameWithoutOutputDirectory() throws Exception {
    Path pdfFile = Paths.get("bare-name-glyphs.pdf");
    Path jsonFile = Paths.get("bare-name-glyphs.json");
    try (PDDocument pdf = new PDDocument()) {
      pdf.addPage(new PDPage());
      pdf.save(pdfFile.toFile());
    }
    try {
      TextPositionFontColorExtractor.main(new String[] {pdfFile.toString()});
      assertTrue(Files.isRegularFile(jsonFile));
    } finally {
      Files.deleteIfExists(pdfFile);
      Files.deleteIfExists(jsonFile);
    }
  }

  /** The glyph texts, the first glyph's font size and name, then each glyph's colour. */
  private static String describe(JsonArray line) {
    // Texts end with a space and colours begin with one, so the joined string reads "H i Y o 12
    // Helvetica #0000ff ...".
    StringBuilder texts = new StringBuilder();
    StringBuilder colours = new StringBuilder();
    for (JsonObject glyph : line.getValuesAs(JsonObject.class)) {
      texts.append(glyph.getString("text")).append(' ');
      colours.append(' ').append(glyph.getString("color"));
    }
    JsonObject first = line.getJsonObject(0);
    // The font size is compared through intValue, so a value such as 12.0 matches "12".
    return texts.toString() + first.getJsonNumber("fontSize").intValue() + " "
        + first.getString("font") + colours;
  }
}
