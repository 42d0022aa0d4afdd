package pdfread;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.json.Json;
import javax.json.JsonWriter;

import org.apache.pdfbox.contentstream.operator.color.SetNonStrokingColor;
import org.apache.pdfbox.contentstream.operator.color.SetNonStrokingColorN;
import org.apache.pdfbox.contentstream.operator.color.SetNonStrokingColorSpace;
import org.apache.pdfbox.contentstream.operator.color.SetNonStrokingDeviceCMYKColor;
import org.apache.pdfbox.contentstream.operator.color.SetNonStrokingDeviceGrayColor;
import org.apache.pdfbox.contentstream.operator.color.SetNonStrokingDeviceRGBColor;
import org.apache.pdfbox.contentstream.operator.color.SetStrokingColor;
import org.apache.pdfbox.contentstream.operator.color.SetStrokingColorN;
import org.apache.pdfbox.contentstream.operator.color.SetStrokingColorSpace;
import org.apache.pdfbox.contentstream.operator.color.SetStrokingDeviceCMYKColor;
import org.apache.pdfbox.contentstream.operator.color.SetStrokingDeviceGrayColor;
import org.apache.pdfbox.contentstream.operator.color.SetStrokingDeviceRGBColor;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.graphics.state.PDGraphicsState;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

/**
 * Text stripper that sends every glyph, together with its graphics state, to pdfTextJson as pages
 * and lines, instead of writing text.
 */
public class TextPositionFontColorExtractor extends PDFTextStripper {

  private final PDDocument document;
  private PDFTextJson pdfTextJson;
  private final Map<TextPosition, PDGraphicsState> graphicsStates = new IdentityHashMap<>();

  public TextPositionFontColorExtractor(PDDocument document)
      throws IOException {
    super();
    this.document = document;
    pdfTextJson = new PDFTextJson();
    // Text to be added by overriding writeString()
    // Override default implementations for color
    addOperator(new SetStrokingColorSpace());
    addOperator(new SetNonStrokingColorSpace());
    addOperator(new SetStrokingDeviceCMYKColor());
    addOperator(new SetNonStrokingDeviceCMYKColor());
    addOperator(new SetNonStrokingDeviceRGBColor());
    addOperator(new SetStrokingDeviceRGBColor());
    addOperator(new SetNonStrokingDeviceGrayColor());
    addOperator(new SetStrokingDeviceGrayColor());
    addOperator(new SetStrokingColor());
    addOperator(new SetStrokingColorN());
    addOperator(new SetNonStrokingColor());
    addOperator(new SetNonStrokingColorN());
  }

  public static void main(String[] args) {
    if (args.length < 1) {
      usage();
    }

    // Input file or directory
    Path argsDir = Paths.get(args[0]);
    PathMatcher pathMatcher = FileSystems.getDefault()
        .getPathMatcher("glob:**.pdf");
    Stream<Path> pdfFilesStream;
    try {
      // Create stream of PDF files to be processed
      pdfFilesStream = Files.isDirectory(argsDir) ?
          Files.walk(argsDir).filter(pathMatcher::matches) :
          Stream.of(argsDir);
    } catch (IOException e) {
      System.err.format("Could not access directory %s%n", argsDir);
      throw new RuntimeException(e);
    }

    String outputDir;
    if (args.length < 2) {
      outputDir = null;
    } else {
      outputDir = args[1];
      File outputDirectory = new File(outputDir);
      outputDirectory.mkdirs();
      if (!outputDirectory.isDirectory()) {
        throw new RuntimeException(
            String.format("Error creating output directory %s", outputDir));
      }
    }

    // The lazy walk is collected into a list first so the files can be processed in parallel. An
    // exception thrown for one file ends the whole run.
    pdfFilesStream.collect(Collectors.toList()).parallelStream().forEach(path -> {
      // Get file name before the dot
      String[] fileNameTokens = path.getFileName().toString()
          .split("\\.(?=[^\\.]+$)");
      System.out.format("Processing file %s%n", path);
      // Construct output file name
      String jsonFileName = fileNameTokens[0] + ".json";
      String jsonFileParent = outputDir != null ?
          outputDir :
          path.toAbsolutePath().getParent().toString();
      try (PDDocument document = PDDocument.load(path.toFile())) {
        // Use PDFBox extractor
        TextPositionFontColorExtractor extractor = new TextPositionFontColorExtractor(document);
        // Keep this configuration
        extractor.setSortByPosition(true);
        // Extract text
        for (int page = 0; page < document.getNumberOfPages(); page++) {
          extractor.stripPage(page);
        }
        // Must follow the last page and come before build(), which serialises the JSON.
        extractor.pdfTextJson.endJson();
        // Write the extracted data to an JSON file
        try (JsonWriter jsonWriter = Json.createWriter(
            new PrintWriter(new File(jsonFileParent, jsonFileName)))) {
          jsonWriter.writeObject(extractor.pdfTextJson.build());
        } catch (FileNotFoundException e) {
          System.err.format("Could not create JSON file %s%n", Paths.get(jsonFileParent, jsonFileName));
          throw new RuntimeException(e);
        }
      } catch (IOException e) {
        System.err.format("Could not access PDF file %s%n", path);
        throw new RuntimeException(e);
      }
    });

  }

  private static void usage() {
    System.err.println("Usage: java " + TextPositionFontColorExtractor.class.getName()
        + " <input-pdf | directory>");
    System.exit(0);
  }

  /**
   * Process page and add data to pdfTextJson
   * @param page zero-based page index
   * @throws IOException
   */
  private void stripPage(int page) throws IOException {
    // The stripper's page range is one-based and inclusive, so page index 0 sets both ends to 1
    // and writeText handles just that page.
    setStartPage(page + 1);
    setEndPage(page + 1);
    // Get page dimension
    PDPage pdPage = document.getPage(page);
    // Height is passed before width. Both are truncated to int.
    pdfTextJson.startPage((int) pdPage.getMediaBox().getHeight(), (int) pdPage.getMediaBox().getWidth());
    // Strip text
    Writer dummy = new OutputStreamWriter(new ByteArrayOutputStream());
    writeText(document, dummy);
    pdfTextJson.endPage();
  }

  /**
   * Override the default functionality of PDFTextStripper. Keep a copy of the current
   * graphics state (including the font color) for the TextPosition.
   */
  @Override
  protected void processTextPosition(TextPosition text) {
    // writeString later reads the state kept here for this TextPosition object.
    graphicsStates.put(text, getGraphicsState().clone());
    super.processTextPosition(text);
  }


  @Override
  protected void startPage(PDPage page) throws IOException {
    // Lines are opened and closed as pairs within each page. startPage opens the first line, each
    // separator closes one and opens the next, and endPage closes the last. pdfTextJson.startPage
    // and pdfTextJson.endPage in stripPage wrap all of these.
    pdfTextJson.startLine();
    super.startPage(page);
  }

  @Override
  protected void endPage(PDPage page) throws IOException {
    pdfTextJson.endLine();
    // The page's glyphs are written by now, so their kept states are no longer needed.
    graphicsStates.clear();
    super.endPage(page);
  }

  @Override
  protected void writeLineSeparator() throws IOException {
    pdfTextJson.endLine();
    pdfTextJson.startLine();
    super.writeLineSeparator();
  }

  /**
   * Override the default functionality of PDFTextStripper. Add each
   * TextPosition to pdfTextJson instead of writing the text.
   */
  @Override
  protected void writeString(String string, List<TextPosition> textPositions)
      throws IOException {
    // The string argument is ignored. Only the glyphs in textPositions reach pdfTextJson.
    for (TextPosition text : textPositions) {
      // PDGraphicsState of the TextPosition kept through processTextPosition override
      pdfTextJson.add(text, graphicsStates.get(text));
    }
  }
}
