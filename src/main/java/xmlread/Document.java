package xmlread;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * The XML document of one PDF: its file name and the regions of its "Square" annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Document {

  private String filename;
  private List<Region> regions = new ArrayList<>();

  public void setFilename(String filename) {
    this.filename = filename;
  }

  public List<Region> getRegions() {
    return regions;
  }
}
