/*
 * Runs ReadAnnotation.main on a directory or on a single file and reads back the XML it writes.
 * The first test mixes a non-PDF file, a text annotation and fractional corners, then checks that
 * only Square annotations come out, in page order and in order within each page, with integer
 * corners. The second test checks where output goes when no output directory is given.
 */
package pdfread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationSquareCircle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationText;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class ReadAnnotationTest {

  /**
   * PDRectangle takes the lower-left corner plus width and height, so the corners are converted:
   * square(10, 20, 110, 220) gives width 100 and height 200.
   */
  private static PDAnnotation square(float x1, float y1, float x2, float y2) {
    PDAnnotation square = new PDAnnotationSquareCircle(PDAnnotationSquareCircle.SUB_TYPE_SQUARE);
    square.setRectangle(new PDRectangle(x1, y1, x2 - x1, y2 - y1));
    return square;
  }

  @Test
  void writesSquareRegionsOfEveryPdfInDirectory(@TempDir Path dir) throws Exception {
    Path in = Files.createDirectories(dir.resolve("in"));
    // A non-PDF file in the input directory must produce no output file, which the single-entry
    // count below checks.
    Files.write(in.resolve("notes.txt"), "not a pdf".getBytes());
    try (PDDocument pdf = new PDDocument()) {
      PDPage page1 = new PDPage();
      PDPage page2 = new PDPage();
      pdf.addPage(page1);
      pdf.addPage(page2);
      // The text annotation sits between two squares on page 1, so its omission and the order of
      // the remaining regions are both tested.
      PDAnnotation text = new PDAnnotationText();
      text.setRectangle(new PDRectangle(1, 1, 5, 5));
      page1.getAnnotations().add(square(10, 20, 110, 220));
      page1.getAnnotations().add(text);
      // The expected "72 100 300 400" shows that fractions are truncated rather than rounded:
      // 300.99 becomes 300, not 301.
      page1.getAnnotations().add(square(72.9f, 100.5f, 300.99f, 400.2f));
      page2.getAnnotations().add(square(5, 6, 7, 8));
      pdf.save(in.resolve("paper.pdf").toFile());
    }
    Path out = dir.resolve("out");

    ReadAnnotation.main(new String[] {in.toString(), out.toString()});

    assertEquals(1, out.toFile().list().length);
    org.w3c.dom.Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new File(out.toFile(), "paper.xml"));
    // The filename element holds the input path exactly as it was passed, not just the base name.
    assertEquals(in.resolve("paper.pdf").toString(),
        xml.getElementsByTagName("filename").item(0).getTextContent());
    NodeList regions = xml.getElementsByTagName("regions");
    String[] expected = {"1 10 20 110 220", "1 72 100 300 400", "2 5 6 7 8"};
    assertEquals(expected.length, regions.getLength());
    for (int i = 0; i < expected.length; i++) {
      Element region = (Element) regions.item(i);
      StringBuilder actual = new StringBuilder(value(region, "page"));
      for (String corner : new String[] {"x1", "y1", "x2", "y2"}) {
        actual.append(' ').append(value(region, corner));
      }
      assertEquals(expected[i], actual.toString());
    }
  }

  @Test
  void writesNextToABareFileNameWithoutOutputDirectory() throws Exception {
    // A relative name with no parent directory, so with one argument the XML must land beside it
    // in the working directory. The finally block removes both files even when the assertion
    // fails.
    Path pdfFile = Paths.get("bare-name-annotations.pdf");
    Path xmlFile = Paths.get("bare-name-annotations.xml");
    try (PDDocument pdf = new PDDocument()) {
      pdf.addPage(new PDPage());
      pdf.save(pdfFile.toFile());
    }
    try {
      ReadAnnotation.main(new String[] {pdfFile.toString()});
      assertTrue(Files.isRegularFile(xmlFile));
    } finally {
      Files.deleteIfExists(pdfFile);
      Files.deleteIfExists(xmlFile);
    }
  }

  /**
   * Returns the text of the first descendant element with the given tag.
   */
  private static String value(Element element, String tag) {
    return element.getElementsByTagName(tag).item(0).getTextContent();
  }
}
