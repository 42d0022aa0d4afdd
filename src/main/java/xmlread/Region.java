/*
 * Holds one region's one-based page number and its bounding box, set through setters and bound to
 * XML field by field.
 */
package xmlread;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A region on a one-based page.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Region {

  private int page;
  private BoundingBox boundingBox;

  public void setPage(int page) {
    this.page = page;
  }

  public void setBoundingBox(BoundingBox boundingBox) {
    this.boundingBox = boundingBox;
  }
}
