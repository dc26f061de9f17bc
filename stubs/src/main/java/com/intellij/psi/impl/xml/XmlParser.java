// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij.psi.impl.xml;

import com.intellij.psi.impl.PsiErrorElementImpl;
import com.intellij.psi.impl.PsiNode;
import com.intellij.psi.impl.xml.XmlPsiImpl.*;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Set;

/** Parses XML text into the tree of XmlPsiImpl, keeping every character; malformed places become error elements. */
final class XmlParser {
  private static final Set<String> VOID = Set.of("area", "base", "br", "col", "embed", "hr", "img", "input", "link", "meta", "param", "source", "track", "wbr");
  private final String s;
  private final int n;
  private final boolean html;
  private int p;

  /** With html, a start tag of an HTML void element such as {@code <br>} needs no end tag. */
  XmlParser(String s, boolean html) {
    this.s = s;
    this.n = s.length();
    this.html = html;
  }

  XmlDocumentImpl document() {
    XmlDocumentImpl doc = new XmlDocumentImpl();
    XmlPrologImpl prolog = new XmlPrologImpl();
    doc.append(prolog);
    boolean inProlog = true, root = false;
    while (p < n) {
      PsiNode target = inProlog ? prolog : doc;
      if (isWs(s.charAt(p))) target.parts.add(ws());
      else if (s.startsWith("<!--", p)) comment(target);
      else if (s.startsWith("<?", p)) pi(target);
      else if (s.startsWith("<!DOCTYPE", p)) doctype(target);
      else {
        inProlog = false;
        if (s.charAt(p) == '<' && isNameStart(p + 1)) {
          if (root) doc.append(error("Multiple root tags", ""));
          doc.append(tag(new ArrayDeque<>()));
          root = true;
        } else if (s.startsWith("</", p)) {
          int end = s.indexOf('>', p), stop = end < 0 ? n : end + 1;
          doc.append(error("Unexpected closing tag", s.substring(p, stop)));
          p = stop;
        } else {
          int next = s.indexOf('<', p + 1), stop = next < 0 ? n : next;
          doc.append(error("Text is not allowed outside the root tag", s.substring(p, stop)));
          p = stop;
        }
      }
    }
    return doc;
  }

  /** Content markup (text, tags, references, comments) as a list of detached nodes. */
  List<PsiNode> content() {
    XmlDocumentImpl tmp = new XmlDocumentImpl();
    content(tmp, new ArrayDeque<>());
    return tmp.nodes();
  }

  private XmlTagImpl tag(Deque<String> open) {
    XmlTagImpl t = new XmlTagImpl();
    p++;
    t.name = name();
    t.parts.add("<");
    t.parts.add(t.name);
    while (true) {
      if (p >= n || s.charAt(p) == '<') {
        t.append(error("Tag start is not closed", ""));
        t.head = t.parts.size();
        return t;
      }
      char c = s.charAt(p);
      if (isWs(c)) t.parts.add(ws());
      else if (s.startsWith("/>", p)) {
        p += 2;
        t.parts.add("/>");
        t.head = t.parts.size();
        t.empty = true;
        return t;
      } else if (c == '>') {
        p++;
        t.parts.add(">");
        t.head = t.parts.size();
        break;
      } else if (isNameStart(p)) t.append(attribute());
      else {
        p++;
        t.append(error("Unexpected character '" + c + "'", String.valueOf(c)));
      }
    }
    // With html, the only HTML rule this stub applies is that void elements need no end tag.
    // IntelliJ's HTML parser also closes elements whose end tag HTML lets be left out, such as p
    // or li. Here such an element stays open until its own end tag or the end of its parent.
    boolean isVoid = html && VOID.contains(t.name.toLowerCase());
    if (isVoid && !(s.startsWith("</", p) && t.name.equals(endName()))) return t;
    open.push(t.name);
    if (!isVoid) content(t, open);
    open.pop();
    if (s.startsWith("</", p) && t.name.equals(endName())) {
      p += 2 + t.name.length();
      String tail = ws();
      if (p < n && s.charAt(p) == '>') {
        p++;
        tail += ">";
      } else {
        t.append(error("'>' expected", ""));
      }
      t.endTail = tail;
      t.parts.add("</" + t.name + tail);
      t.closed = true;
    } else {
      t.append(error("Element " + t.name + " is not closed", ""));
    }
    return t;
  }

  private XmlAttributeImpl attribute() {
    XmlAttributeImpl a = new XmlAttributeImpl(name());
    a.parts.add(a.name);
    int save = p;
    String w1 = ws();
    if (p >= n || s.charAt(p) != '=') {
      p = save;
      a.append(error("'=' expected", ""));
      return a;
    }
    p++;
    a.parts.add(w1 + "=" + ws());
    char q = p < n ? s.charAt(p) : 0;
    if (q == '"' || q == '\'') {
      int end = s.indexOf(q, p + 1);
      if (end >= 0) {
        a.append(new XmlAttributeValueImpl(s.substring(p, end + 1)));
        p = end + 1;
      } else {
        int stop = s.indexOf('>', p);
        stop = stop < 0 ? n : stop;
        a.append(new XmlAttributeValueImpl(s.substring(p, stop)));
        p = stop;
        a.append(error("Closing quote expected", ""));
      }
    } else if (p < n && !isWs(q) && q != '>' && q != '<' && !s.startsWith("/>", p)) {
      int start = p;
      while (p < n && !isWs(s.charAt(p)) && s.charAt(p) != '>' && s.charAt(p) != '<' && !s.startsWith("/>", p)) p++;
      a.append(new XmlAttributeValueImpl(s.substring(start, p)));
      a.append(error("Attribute value must be quoted", ""));
    } else {
      a.append(error("Attribute value expected", ""));
    }
    return a;
  }

  private void content(PsiNode target, Deque<String> open) {
    StringBuilder run = new StringBuilder();
    while (p < n) {
      char c = s.charAt(p);
      if (c == '<') {
        if (s.startsWith("</", p)) {
          String name = endName();
          if (open.contains(name)) break;
          flush(target, run);
          int end = s.indexOf('>', p), next = s.indexOf('<', p + 2);
          int stop = end < 0 || next >= 0 && next < end ? (next < 0 ? n : next) : end + 1;
          target.append(error("Unexpected closing tag </" + name + ">", s.substring(p, stop)));
          p = stop;
        } else if (s.startsWith("<![CDATA[", p)) {
          int end = s.indexOf("]]>", p);
          run.append(s, p, end < 0 ? n : end + 3);
          p = end < 0 ? n : end + 3;
          if (end < 0) {
            flush(target, run);
            target.append(error("CDATA section is not closed", ""));
          }
        } else {
          flush(target, run);
          if (s.startsWith("<!--", p)) comment(target);
          else if (s.startsWith("<?", p)) pi(target);
          else if (isNameStart(p + 1)) target.append(tag(open));
          else {
            p++;
            target.append(error("Unescaped '<' in text", "<"));
          }
        }
        continue;
      }
      if (c == '&') {
        String ref = reference();
        if (ref != null && ref.charAt(1) != '#' && !XmlPsiImpl.isPredefined(ref.substring(1, ref.length() - 1))) {
          flush(target, run);
          target.append(new XmlEntityRefImpl(ref));
          p += ref.length();
          continue;
        }
      }
      int next = p + 1;
      while (next < n && s.charAt(next) != '<' && s.charAt(next) != '&') next++;
      run.append(s, p, next);
      p = next;
    }
    flush(target, run);
  }

  private void comment(PsiNode target) {
    int end = s.indexOf("-->", p + 4), stop = end < 0 ? n : end + 3;
    target.append(new XmlCommentImpl(s.substring(p, stop)));
    p = stop;
    if (end < 0) target.append(error("Comment is not closed", ""));
  }

  private void pi(PsiNode target) {
    int end = s.indexOf("?>", p + 2), stop = end < 0 ? n : end + 2;
    target.append(new XmlProcessingInstructionImpl(s.substring(p, stop)));
    p = stop;
    if (end < 0) target.append(error("Processing instruction is not closed", ""));
  }

  private void doctype(PsiNode target) {
    int start = p, depth = 0;
    char quote = 0;
    for (; p < n; p++) {
      char c = s.charAt(p);
      if (quote != 0) { if (c == quote) quote = 0; }
      else if (c == '"' || c == '\'') quote = c;
      else if (c == '[') depth++;
      else if (c == ']') depth--;
      else if (c == '>' && depth <= 0) { p++; break; }
    }
    target.append(new XmlDoctypeImpl(s.substring(start, p)));
    if (!s.substring(start, p).endsWith(">")) target.append(error("DOCTYPE is not closed", ""));
  }

  /** "&name;", "&#123;" or "&#x1F;" at the position, or null. */
  private String reference() {
    int i = p + 1;
    if (i < n && s.charAt(i) == '#') {
      i++;
      boolean hex = i < n && s.charAt(i) == 'x';
      if (hex) i++;
      int digits = i;
      while (i < n && (hex ? Character.digit(s.charAt(i), 16) >= 0 : Character.isDigit(s.charAt(i)))) i++;
      return i > digits && i < n && s.charAt(i) == ';' ? s.substring(p, i + 1) : null;
    }
    if (!isNameStart(i)) return null;
    while (i < n && isNameChar(s.charAt(i))) i++;
    return i < n && s.charAt(i) == ';' ? s.substring(p, i + 1) : null;
  }

  private String endName() {
    int save = p;
    p += 2;
    String name = name();
    p = save;
    return name;
  }

  private String name() {
    int start = p;
    while (p < n && isNameChar(s.charAt(p))) p++;
    return s.substring(start, p);
  }

  private String ws() {
    int start = p;
    while (p < n && isWs(s.charAt(p))) p++;
    return s.substring(start, p);
  }

  private boolean isNameStart(int i) {
    if (i >= n) return false;
    char c = s.charAt(i);
    return Character.isLetter(c) || c == '_' || c == ':';
  }

  private static boolean isNameChar(char c) { return Character.isLetterOrDigit(c) || c == '_' || c == ':' || c == '-' || c == '.'; }
  private static boolean isWs(char c) { return c == ' ' || c == '\n' || c == '\t' || c == '\r'; }
  /**
   * The error descriptions are fixed English strings of this stub and need not match the wording
   * IntelliJ reports for the same markup.
   */
  private static PsiErrorElementImpl error(String description, String text) { return new PsiErrorElementImpl(description, text); }

  private static void flush(PsiNode target, StringBuilder run) {
    if (run.length() == 0) return;
    target.append(new XmlTextImpl(run.toString()));
    run.setLength(0);
  }
}
