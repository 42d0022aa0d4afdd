/*
 * Collects the rectangle of every Square annotation in one PDF or in every .pdf file under a
 * directory tree, and writes each file's rectangles as a formatted XML file with the same base
 * name. main builds the file list and picks the output folder: the second argument, or else the
 * PDF's own folder. It then loads each PDF, calls addSquareRegions once per zero-based page, and
 * marshals the filled Document. Files run in parallel, but each gets its own Document and
 * ReadAnnotation, so no state is shared between them.
 */
package pdfread;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.namespace.QName;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageTree;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;

import xmlread.BoundingBox;
import xmlread.Document;
import xmlread.Region;

public class ReadAnnotation {

  /**
   * Loaded and closed by main; this class only reads pages from it.
   */
  private final PDDocument document;
  /**
   * Accumulates one Region per Square annotation across all pages passed to addSquareRegions.
   */
  private final Document xmlDocument;

  public ReadAnnotation(PDDocument document, Document xmlDocument) {
    this.document = document;
    this.xmlDocument = xmlDocument;
  }

  public static void main(String[] args) {

    if (args.length < 1) {
      usage();
    }

    // Input file or directory
    Path argsDir = Paths.get(args[0]);
    // Matches paths ending in .pdf at any depth below the walked directory.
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

    // The walked paths are gathered into a list before parallel processing; an exception from one
    // file propagates out of forEach.
    pdfFilesStream.collect(Collectors.toList()).parallelStream().forEach(path -> {
      // Get file name before the dot
      String[] fileNameTokens = path.getFileName().toString()
          .split("\\.(?=[^\\.]+$)");
      System.out.format("Processing file %s%n", path);
      // Construct output file name
      String xmlFileName = fileNameTokens[0] + ".xml";
      String xmlFileParent = outputDir != null ?
          outputDir :
          path.toAbsolutePath().getParent().toString();
      // Construct the XML document
      Document xmlDocument = new Document();
      xmlDocument.setFilename(path.toString());
      // Closing the PDF here is safe for the later write, because every rectangle has already been
      // copied into xmlDocument as plain integers.
      try (PDDocument document = PDDocument.load(path.toFile())) {
        // Use PDFBox extractor
        ReadAnnotation extractor = new ReadAnnotation(document, xmlDocument);
        for (int page = 0; page < document.getNumberOfPages(); page++) {
          extractor.addSquareRegions(page);
        }

      } catch (IOException e) {
        System.err.format("Could not access PDF file %s%n", path);
        throw new RuntimeException(e);
      }
      // Write the extracted data to an XML file
      try {
        JAXBContext jaxbContext = JAXBContext.newInstance(Document.class);
        Marshaller marshaller = jaxbContext.createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
        // Wrapping the Document in a JAXBElement sets the root element name to "document" with no
        // namespace.
        JAXBElement<Document> jaxbElement = new JAXBElement<>(
            new QName(null, "document"), Document.class, xmlDocument);
        marshaller.marshal(jaxbElement, new File(xmlFileParent, xmlFileName));
      } catch (JAXBException e) {
        System.err
            .format("Error creating xml file %s%n", Paths.get(xmlFileParent, xmlFileName));
        throw new RuntimeException(e);
      }
    });
  }

  private static void usage() {
    System.err.println(
        "Usage: java " + ReadAnnotation.class.getName() + " <input-pdf | directory> [output_directory]");
    System.exit(0);
  }

  /**
   * Adds the rectangle of each "Square" annotation on the page as a region. No text is read, and
   * the match is case-sensitive. pageNumber is zero-based.
   */
  public void addSquareRegions(int pageNumber) throws IOException {
    PDPageTree allPages = document.getDocumentCatalog().getPages();
    PDPage page = allPages.get(pageNumber);

    List<PDAnnotation> annotations = page.getAnnotations();

    for (PDAnnotation annotation : annotations) {
      System.out.println(annotation.getSubtype());
      // Only the exact subtype "Square" is kept; other annotations on the page are skipped.
      if (annotation.getSubtype().equals("Square")) {

        PDRectangle rectangle = annotation.getRectangle();
        BoundingBox boundingBox = new BoundingBox();
        // The casts truncate toward zero, so a lower-left x of 72.9 is stored as 72; values stay
        // in PDF coordinates, with y growing upward.
        boundingBox.setX1((int) rectangle.getLowerLeftX());
        boundingBox.setY1((int) rectangle.getLowerLeftY());
        boundingBox.setX2((int) rectangle.getUpperRightX());
        boundingBox.setY2((int) rectangle.getUpperRightY());
        Region region = new Region();
        // Stored one-based, so page index 0 becomes page 1 in the XML.
        region.setPage(pageNumber + 1);
        region.setBoundingBox(boundingBox);

        xmlDocument.getRegions().add(region);
        System.out.println(rectangle.toString());
      }
    }
  }
}
