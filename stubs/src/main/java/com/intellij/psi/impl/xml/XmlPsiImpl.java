// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij.psi.impl.xml;

import com.intellij.lang.Language;
import com.intellij.lang.xml.XMLLanguage;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.PsiFileNode;
import com.intellij.psi.impl.PsiNode;
import com.intellij.psi.xml.*;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The XML tree: nodes whose parts are the text as written, so the text comes back exactly and edits show in it. */
public final class XmlPsiImpl {
  private XmlPsiImpl() { }

  /** A detached XML tree for a copy or a created tag, in a file without a virtual file. */
  static XmlFileImpl holder(Project project) { return new XmlFileImpl("dummy.xml", project, XMLLanguage.INSTANCE, null, true); }

  abstract static class Node extends PsiNode implements XmlElement {
    /**
     * A copy or a created tag that is in no file gets a holder here that is an XmlFile named
     * dummy.xml. IntelliJ puts such elements in a DummyHolder, which is not an XmlFile. Code that
     * tests the containing file of a copy with instanceof XmlFile can therefore behave differently
     * here.
     */
    @Override public PsiFileNode newHolder() {
      PsiFileNode r = root();
      return r != null ? r.newHolder() : holder(null);
    }
    public XmlTag getParentTag() { return parent instanceof XmlTag t ? t : null; }
  }

  abstract static class Leaf extends Node {
    Leaf(String text) { if (text != null) parts.add(text); }
  }

  public static final class XmlFileImpl extends PsiFileNode implements XmlFile {
    final boolean holder;

    public XmlFileImpl(String name, Project project, Language language, VirtualFile file, boolean holder) {
      super(name, project, language, file);
      this.holder = holder;
    }

    public static XmlFileImpl parse(String name, Project project, Language language, VirtualFile file, String text, boolean html) {
      XmlFileImpl f = new XmlFileImpl(name, project, language, file, false);
      f.append(new XmlParser(text, html).document());
      return f;
    }

    @Override public XmlDocument getDocument() { return nodes(XmlDocument.class).stream().findFirst().orElse(null); }
    @Override public XmlTag getRootTag() {
      XmlDocument d = getDocument();
      return d != null ? d.getRootTag() : nodes(XmlTag.class).stream().findFirst().orElse(null);
    }
    @Override protected PsiNode blank() { return new XmlFileImpl(name, project, language, null, holder); }
    @Override public PsiFileNode newHolder() { return holder(project); }
  }

  static final class XmlDocumentImpl extends Node implements XmlDocument {
    @Override public XmlTag getRootTag() { return nodes(XmlTag.class).stream().findFirst().orElse(null); }
    @Override protected PsiNode blank() { return new XmlDocumentImpl(); }
  }

  static final class XmlPrologImpl extends Node implements XmlProlog {
    @Override protected PsiNode blank() { return new XmlPrologImpl(); }
  }

  static final class XmlDoctypeImpl extends Leaf implements XmlDoctype {
    XmlDoctypeImpl(String text) { super(text); }
    @Override protected PsiNode blank() { return new XmlDoctypeImpl(null); }
  }

  static final class XmlCommentImpl extends Leaf implements XmlComment {
    XmlCommentImpl(String text) { super(text); }
    @Override protected PsiNode blank() { return new XmlCommentImpl(null); }
  }

  static final class XmlProcessingInstructionImpl extends Leaf implements XmlProcessingInstruction {
    XmlProcessingInstructionImpl(String text) { super(text); }
    @Override protected PsiNode blank() { return new XmlProcessingInstructionImpl(null); }
  }

  static final class XmlTextImpl extends Leaf implements XmlText {
    XmlTextImpl(String text) { super(text); }
    @Override public String getValue() { return decode(getText()); }
    @Override protected PsiNode blank() { return new XmlTextImpl(null); }
  }

  static final class XmlEntityRefImpl extends Leaf implements XmlEntityRef {
    XmlEntityRefImpl(String text) { super(text); }
    @Override protected PsiNode blank() { return new XmlEntityRefImpl(null); }
  }

  static final class XmlAttributeValueImpl extends Leaf implements XmlAttributeValue {
    XmlAttributeValueImpl(String text) { super(text); }
    @Override public String getValue() { return getText().substring(open(), getText().length() - close()); }
    private int open() { String t = getText(); return !t.isEmpty() && (t.charAt(0) == '"' || t.charAt(0) == '\'') ? 1 : 0; }
    private int close() { String t = getText(); return t.length() > 1 && open() == 1 && t.charAt(t.length() - 1) == t.charAt(0) ? 1 : 0; }
    @Override protected PsiNode blank() { return new XmlAttributeValueImpl(null); }
  }

  static final class XmlAttributeImpl extends Node implements XmlAttribute {
    final String name;

    XmlAttributeImpl(String name) { this.name = name; }

    static XmlAttributeImpl create(String name, String value) {
      XmlAttributeImpl a = new XmlAttributeImpl(name);
      a.parts.add(name);
      a.parts.add("=");
      a.append(new XmlAttributeValueImpl(quote(value)));
      return a;
    }

    private static String quote(String value) {
      return value.indexOf('"') >= 0 && value.indexOf('\'') < 0 ? "'" + value + "'" : '"' + value.replace("\"", "&quot;") + '"';
    }

    XmlAttributeValueImpl valueElement() { return nodes(XmlAttributeValueImpl.class).stream().findFirst().orElse(null); }

    @Override public String getName() { return name; }
    @Override public String getLocalName() { return name.substring(name.indexOf(':') + 1); }
    @Override public String getValue() { XmlAttributeValue v = valueElement(); return v == null ? null : v.getValue(); }
    @Override public XmlAttributeValue getValueElement() { return valueElement(); }
    @Override public XmlTag getParent() { return parent instanceof XmlTag t ? t : null; }

    void setValue(String value) {
      XmlAttributeValueImpl v = valueElement();
      if (v != null) {
        v.parts.set(0, quote(value));
        changed();
      } else {
        parts.subList(1, parts.size()).clear();
        parts.add("=");
        insert(parts.size(), new XmlAttributeValueImpl(quote(value)));
      }
    }

    @Override protected PsiNode blank() { return new XmlAttributeImpl(name); }
    @Override public String toString() { return "XmlAttribute:" + name; }
  }

  /**
   * A tag: parts[0..head) is the start tag ("<", the name, whitespace, attributes, errors, then ">" or "/>" when
   * present), then the content, then the end tag as one token when present.
   */
  static final class XmlTagImpl extends Node implements XmlTag {
    String name;
    int head;
    boolean empty, closed;
    String endTail = ">";

    @Override protected PsiNode blank() {
      XmlTagImpl t = new XmlTagImpl();
      t.name = name;
      t.head = head;
      t.empty = empty;
      t.closed = closed;
      t.endTail = endTail;
      return t;
    }

    int bodyEnd() { return parts.size() - (closed ? 1 : 0); }
    List<Object> body() { return parts.subList(head, bodyEnd()); }

    /** Turns "<a/>" into "<a></a>" so that content can be added. */
    void open() {
      if (!empty) return;
      parts.set(head - 1, ">");
      parts.add("</" + name + ">");
      empty = false;
      closed = true;
      endTail = ">";
    }

    @Override protected int addIndex() { open(); return bodyEnd(); }

    @Override public PsiElement addBefore(PsiElement element, PsiElement anchor) {
      if (anchor == null) return add(element);
      open();
      return super.addBefore(element, anchor);
    }

    @Override protected void removeChild(com.intellij.psi.impl.PsiNode child) {
      int i = indexOf(child);
      super.removeChild(child);
      if (i < head) {
        head--;
        if (i - 1 >= 2 && parts.get(i - 1) instanceof String s && s.isBlank()) {
          parts.remove(i - 1);
          head--;
        }
      }
    }

    @Override public String getName() { return name; }
    @Override public String getLocalName() { return name.substring(name.indexOf(':') + 1); }
    String getNamespacePrefix() { int i = name.indexOf(':'); return i < 0 ? "" : name.substring(0, i); }

    /**
     * Prefixes resolve only through xmlns attributes on this tag and its ancestors, and an
     * undeclared prefix gives the empty string. This includes the xml prefix, which the Namespaces
     * in XML standard binds without any declaration. IntelliJ resolves that prefix, and it can
     * also take namespaces from the file's schema or DTD settings.
     */
    @Override public String getNamespace() {
      String prefix = getNamespacePrefix();
      for (XmlTag t = this; t != null; t = t.getParentTag()) {
        String uri = t.getLocalNamespaceDeclarations().get(prefix);
        if (uri != null) return uri;
      }
      return "";
    }

    @Override public Map<String, String> getLocalNamespaceDeclarations() {
      Map<String, String> r = new LinkedHashMap<>();
      for (XmlAttribute a : getAttributes()) {
        if (a.getName().equals("xmlns")) r.put("", a.getValue());
        else if (a.getName().startsWith("xmlns:")) r.put(a.getLocalName(), a.getValue());
      }
      return r;
    }

    @Override public void setName(String name) {
      this.name = name;
      parts.set(1, name);
      if (closed) parts.set(parts.size() - 1, "</" + name + endTail);
      changed();
    }

    @Override public XmlAttribute[] getAttributes() {
      return parts.subList(0, head).stream().filter(p -> p instanceof XmlAttribute).toArray(XmlAttribute[]::new);
    }

    @Override public XmlAttribute getAttribute(String qname) {
      for (XmlAttribute a : getAttributes()) if (a.getName().equals(qname)) return a;
      return null;
    }

    @Override public String getAttributeValue(String qname) {
      XmlAttribute a = getAttribute(qname);
      return a == null ? null : a.getValue();
    }

    @Override public XmlAttribute setAttribute(String qname, String value) {
      XmlAttribute a = getAttribute(qname);
      if (value == null) {
        if (a != null) a.delete();
        return null;
      }
      if (a != null) {
        ((XmlAttributeImpl)a).setValue(value);
        return a;
      }
      int at = 2;
      for (int i = 0; i < head; i++) if (parts.get(i) instanceof XmlAttribute) at = i + 1;
      parts.add(at, " ");
      head += 2;
      return (XmlAttribute)insert(at + 1, XmlAttributeImpl.create(qname, value));
    }

    @Override public XmlTag[] getSubTags() { return body().stream().filter(p -> p instanceof XmlTag).toArray(XmlTag[]::new); }

    @Override public XmlTag[] findSubTags(String qname) {
      return body().stream().filter(p -> p instanceof XmlTag t && t.getName().equals(qname)).toArray(XmlTag[]::new);
    }

    @Override public XmlTag findFirstSubTag(String qname) {
      XmlTag[] tags = findSubTags(qname);
      return tags.length == 0 ? null : tags[0];
    }

    @Override public XmlTagValue getValue() { return new TagValue(); }

    @Override public XmlTag addSubTag(XmlTag subTag, boolean first) {
      XmlTag[] tags = getSubTags();
      if (tags.length == 0) return (XmlTag)add(subTag);
      return (XmlTag)(first ? addBefore(subTag, tags[0]) : addAfter(subTag, tags[tags.length - 1]));
    }

    /**
     * enforceNamespacesDeep is ignored in this stub. In IntelliJ it makes the namespace apply to
     * tags inside bodyText as well. Here only the new tag itself can get an xmlns attribute, and
     * only when namespace differs from this tag's.
     */
    @Override public XmlTag createChildTag(String localName, String namespace, String bodyText, boolean enforceNamespacesDeep) {
      String xmlns = namespace == null || namespace.isEmpty() || namespace.equals(getNamespace()) ? "" : " xmlns=\"" + namespace + '"';
      String text = "<" + localName + xmlns + (bodyText == null ? "/>" : ">" + bodyText + "</" + localName + ">");
      XmlFileImpl h = holder(getProject());
      for (PsiNode n : new XmlParser(text, false).content()) h.append(n);
      return h.getRootTag();
    }

    @Override public String toString() { return "XmlTag:" + name; }

    private final class TagValue implements XmlTagValue {
      @Override public String getText() {
        StringBuilder sb = new StringBuilder();
        appendText(body(), sb);
        return sb.toString();
      }

      @Override public String getTrimmedText() {
        StringBuilder sb = new StringBuilder();
        for (Object p : body()) {
          if (p instanceof XmlText t) sb.append(t.getValue());
          else if (p instanceof XmlEntityRef e) sb.append(e.getText());
        }
        return sb.toString().trim();
      }

      @Override public XmlText[] getTextElements() { return body().stream().filter(p -> p instanceof XmlText).toArray(XmlText[]::new); }

      /**
       * The value is parsed as markup here, so a value such as "a<b/>" becomes text followed by a
       * tag. IntelliJ's setText treats the value as plain text and escapes markup characters; it
       * is setEscapedText that takes markup.
       */
      @Override public void setText(String value) {
        open();
        for (Object p : body()) if (p instanceof PsiNode n) n.parent = null;
        body().clear();
        List<PsiNode> nodes = new XmlParser(value, false).content();
        for (PsiNode n : nodes) n.parent = XmlTagImpl.this;
        body().addAll(nodes);
        changed();
      }
    }
  }

  private static final Map<String, String> PREDEFINED = Map.of("amp", "&", "lt", "<", "gt", ">", "quot", "\"", "apos", "'");

  static boolean isPredefined(String name) { return PREDEFINED.containsKey(name); }

  /** Unwraps CDATA sections and decodes character and predefined entity references; other references stay. */
  static String decode(String raw) {
    StringBuilder sb = new StringBuilder();
    int i = 0;
    while (i < raw.length()) {
      char c = raw.charAt(i);
      if (raw.startsWith("<![CDATA[", i)) {
        int end = raw.indexOf("]]>", i);
        sb.append(raw, i + 9, end < 0 ? raw.length() : end);
        i = end < 0 ? raw.length() : end + 3;
        continue;
      }
      int semi = c == '&' ? raw.indexOf(';', i) : -1;
      if (semi > i + 1) {
        String ref = raw.substring(i + 1, semi);
        String value = PREDEFINED.get(ref);
        try {
          if (value == null && ref.startsWith("#x")) value = Character.toString(Integer.parseInt(ref.substring(2), 16));
          else if (value == null && ref.startsWith("#")) value = Character.toString(Integer.parseInt(ref.substring(1)));
        } catch (IllegalArgumentException ignored) { }
        if (value != null) {
          sb.append(value);
          i = semi + 1;
          continue;
        }
      }
      sb.append(c);
      i++;
    }
    return sb.toString();
  }
}
