/*
 * Exercises four static JsoupTools helpers on documents parsed from inline HTML. Each test builds
 * a fresh document, lets a helper change it in place, and then checks text, attributes and element
 * counts through jsoup selectors.
 */
package at.h2.jsouptools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.jupiter.api.Test;

class JsoupToolsTest
{
  @Test
  void text2LinkLinksUrlsOutsideLinks()
  {
    final Document doc = Jsoup.parse("<p>see https://a.example/x now</p><p><b>http://b.example/</b></p>"
        + "<a href='#'>https://c.example/</a><a href='#'><span>https://d.example/</span></a>");
    // The template's $0 stands for the whole regex match, so each URL becomes both the href and
    // the link text.
    JsoupTools.text2Link(doc, Pattern.compile("https?://\\S+"), "<a href=\"$0\">$0</a>");
    assertEquals("see https://a.example/x now", doc.select("p").first().text());
    assertEquals("https://a.example/x", doc.select("p > a").attr("href"));
    assertEquals("http://b.example/", doc.select("b > a").attr("href"));
    // Four anchors means two new links plus the two existing ones: URLs already inside an anchor,
    // even when wrapped in a span, are left unwrapped, which the nested-anchor check below
    // confirms.
    assertEquals(4, doc.select("a").size());
    assertTrue(doc.select("a a").isEmpty());

    // Escaped markup must stay literal text instead of becoming a b element, and the escaped
    // ampersand must reach the href decoded.
    final Document esc = Jsoup.parse("<p>&lt;b&gt;x&lt;/b&gt; http://e.example/?a&amp;b</p><pre>1\n http://p.example/</pre>");
    JsoupTools.text2Link(esc, Pattern.compile("https?://\\S+"), "<a href=\"$0\">$0</a>");
    assertTrue(esc.select("b").isEmpty());
    assertEquals("<b>x</b> http://e.example/?a&b", esc.select("p").text());
    assertEquals("http://e.example/?a&b", esc.select("p > a").attr("href"));
    // wholeText keeps the newline and leading space, proving pre content is not reflowed.
    assertEquals("1\n http://p.example/", esc.select("pre").first().wholeText());
  }

  @Test
  void textReplaceAllReplacesEveryMatchAndSaysWhether()
  {
    final Document doc = Jsoup.parse("<p>foo bar</p><div>foo <i>foo</i></div>");
    assertTrue(JsoupTools.textReplaceAll(doc, Pattern.compile("foo"), "baz"));
    assertEquals("baz bar baz baz", doc.body().text());
    // The first pass replaced every match, so a second pass finds nothing and returns false.
    assertFalse(JsoupTools.textReplaceAll(doc, Pattern.compile("foo"), "baz"));

    final Document pre = Jsoup.parse("<pre>foo\n  bar</pre>");
    JsoupTools.textReplaceAll(pre, Pattern.compile("foo"), "baz");
    assertEquals("baz\n  bar", pre.select("pre").first().wholeText());
  }

  @Test
  void getAllLinksListsImgLinkAHrefAndData()
  {
    final Document doc = Jsoup.parse("<head><link href='s.css'></head><a href='a.html'>a</a>"
        + "<script src='j.js'></script><img src='i.png'><object data='d.swf'></object>");
    // The expected order is img, link, a, then object, and the script src is not collected.
    assertEquals(List.of("i.png", "s.css", "a.html", "d.swf"), List.copyOf(JsoupTools.getAllLinks(doc)));
  }

  @Test
  void resolveBaseHREFResolvesAndRemovesBase() throws Exception
  {
    final Document doc = Jsoup.parse("<head><base href='http://example.com/dir/'></head>"
        + "<a href='a.html'>x</a><img src='../i.png'><a href='https://other.example/'>y</a>");
    JsoupTools.resolveBaseHREF(doc);
    assertTrue(doc.select("base").isEmpty());
    assertEquals("http://example.com/dir/a.html", doc.select("a").get(0).attr("href"));
    // Resolving ../i.png against /dir/ climbs to the host root.
    assertEquals("http://example.com/i.png", doc.select("img").attr("src"));
    assertEquals("https://other.example/", doc.select("a").get(1).attr("href"));

    final Document two = Jsoup.parse("<base href='http://a.example/'><base href='http://b.example/'>");
    // A document with two base elements is rejected with IllegalArgumentException.
    assertThrows(IllegalArgumentException.class, () -> JsoupTools.resolveBaseHREF(two));
  }
}
