// Stand-in for the host IDE's images plugin (org.intellij.images.util.ImageInfoReader): sizes by javax.imageio, SVG by its root.
package org.intellij.images.util;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;

public final class ImageInfoReader {
  public static final class Info extends ImageInfo {
    public Info(int width, int height) { super(width, height); }
  }

  private ImageInfoReader() { }

  /** Null when the bytes are no readable image. */
  public static Info getInfo(byte[] data) {
    Info info = readRaster(data);
    return info != null ? info : readSvg(data);
  }

  private static Info readRaster(byte[] data) {
    try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(data))) {
      Iterator<ImageReader> readers = in == null ? null : ImageIO.getImageReaders(in);
      if (readers == null || !readers.hasNext()) return null;
      ImageReader reader = readers.next();
      try {
        reader.setInput(in, true, true);
        return new Info(reader.getWidth(0), reader.getHeight(0));
      } finally {
        reader.dispose();
      }
    } catch (Exception e) {
      return null;
    }
  }

  private static Info readSvg(byte[] data) {
    String head = new String(data, 0, Math.min(data.length, 4096), StandardCharsets.UTF_8);
    if (!head.contains("<svg")) return null;
    try {
      DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
      f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      f.setExpandEntityReferences(false);
      Element root = f.newDocumentBuilder().parse(new ByteArrayInputStream(data)).getDocumentElement();
      if (!root.getTagName().endsWith("svg")) return null;
      double w = length(root.getAttribute("width")), h = length(root.getAttribute("height"));
      String[] box = root.getAttribute("viewBox").trim().split("[\\s,]+");
      if (box.length == 4) {
        double bw = Double.parseDouble(box[2]), bh = Double.parseDouble(box[3]);
        if (w < 0 && h < 0) { w = bw; h = bh; }
        else if (w < 0) w = bh == 0 ? -1 : h * bw / bh;
        else if (h < 0) h = bw == 0 ? -1 : w * bh / bw;
      }
      return w < 0 || h < 0 ? null : new Info((int) Math.round(w), (int) Math.round(h));
    } catch (Exception e) {
      return null;
    }
  }

  /** A length in px (units other than % are taken as px); -1 when missing or relative. */
  private static double length(String value) {
    String v = value.trim();
    if (v.isEmpty() || v.endsWith("%")) return -1;
    try {
      return Double.parseDouble(v.replaceAll("[a-zA-Z]+$", ""));
    } catch (NumberFormatException e) {
      return -1;
    }
  }
}
