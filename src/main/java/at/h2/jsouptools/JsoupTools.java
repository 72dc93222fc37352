/*
 * Rewrites and inspects parsed jsoup HTML documents with static helpers. main parses the file
 * named by its first argument as UTF-8. It resolves relative src and href values against the
 * single base href and removes that base element. It then turns plain-text http/https URLs in the
 * body into anchor elements, and prints every collected link followed by the resulting HTML. Link
 * collection runs after linkifying, so the new anchors are included; textReplaceAll is a separate
 * plain-text replacement that main does not use.
 */
package at.h2.jsouptools;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Entities;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;

public class JsoupTools
{


  public static void text2Link(Document doc, Pattern textMatchPattern, String replacementTag)
  {
    final Element body = doc.getElementsByTag("body").first();
    Elements elements = body.getElementsMatchingOwnText(textMatchPattern);
    // The label lets the ancestor check skip the whole element, not only the inner parent loop.
    OUTER: for (final Element e : elements)
    {
      // Skip elements with matching text in link (<a> </a>)
      if (e.tagName().equals("a"))
        continue;
      for (Element par : e.parents())
        if (par.tagName().equals("a"))
          continue OUTER;

      for (final TextNode tn : e.textNodes())
      {
        final Matcher matcher = textMatchPattern.matcher(Entities.escape(tn.getWholeText()));
        if (matcher.find())
        {
          // The new markup is inserted after the node before the node is removed, so its position
          // in the parent is kept.
          tn.after(matcher.replaceAll(replacementTag));
          tn.remove();

        } // if
      } // for textnodes
    } // for elements
  }

  /**
   * Find all nodes whose own text matches the pattern and replace every occurrence with replacement.
   */
  public static boolean textReplaceAll(Document doc, Pattern textMatchPattern, String replacementText)
  {
    final Element body = doc.getElementsByTag("body").first();
    Elements elements = body.getElementsMatchingOwnText(textMatchPattern);
    boolean replaced = false;

    for (final Element e : elements)
    {
      for (final TextNode tn : e.textNodes())
      {
        final String alt = tn.getWholeText();
        // Empty text nodes cannot change, so they are skipped.
        if (alt == null || alt.length() == 0)
          continue;
        final Matcher matcher = textMatchPattern.matcher(alt);
        final String neu = matcher.replaceAll(replacementText);
        // Only changed nodes are rewritten, so the result is true only if some replacement
        // happened; tn.text sets plain text, so replacementText is not parsed as HTML.
        if (!alt.equals(neu))
        {
          tn.text(neu);
          replaced = true;
        }
      } // for textnodes

    } // for elements
    return replaced;
  }

  public static void main(String[] args) throws Exception
  {
    final Document doc = Jsoup.parse(new File(args[0]), "UTF-8");
    resolveBaseHREF(doc);
    // $0 is the whole match, used both as the href and as the visible text.
    text2Link(doc, Pattern.compile("https?://\\S+"), "<a href=\"$0\">$0</a>");
    for (final String link : getAllLinks(doc))
      System.out.println(link);
    System.out.println(doc.html());
  }

  /**
   * includes src (img), href (link, a), and data
   */
  public static Collection<String> getAllLinks(Document doc)
  {
    ArrayList<String> ret = new ArrayList<String>();
    Elements links = doc.select("a[href]");
    Elements media = doc.select("[src]");
    Elements data = doc.select("[data]");
    Elements imports = doc.select("link[href]");

    // Results come in this order: img src values, link href, a href, then data attributes;
    // duplicates are kept, and only img elements count among src holders.
    for (Element src : media)
    {
      if (src.tagName().equals("img"))
        ret.add(src.attr("src"));
    }

    for (Element link : imports)
    {
      ret.add(link.attr("href"));
    }

    for (Element link : links)
    {
      ret.add(link.attr("href"));
    }

    for (Element link : data)
    {
      ret.add(link.attr("data"));
    }

    return ret;

  }

  /**
   * remove base element <br>
   * resolve src & href against base href
   * 
   * @throws URISyntaxException
   */
  public static void resolveBaseHREF(Document jdoc) throws URISyntaxException
  {
    Elements baseS = jdoc.select("base[href]");
    if (baseS == null || baseS.isEmpty())
      return;

    // More than one base element is rejected instead of picking one.
    if (baseS.size() > 1)

      throw new IllegalArgumentException("mehrere base href gefunden?");

    String baseHref = baseS.first().attr("href");
    // The base element is removed even when its href is empty, in which case nothing is resolved.
    baseS.remove();

    if (baseHref == null || baseHref.isEmpty())
      return;
    // A malformed base href throws URISyntaxException out of this method.
    URI baseHrefU = new URI(baseHref);

    resolveBaseHREFint(jdoc, baseHrefU, "src");
    resolveBaseHREFint(jdoc, baseHrefU, "href");
  }

  /**
   * Resolve relative values of the given attribute against baseHref.
   */
  private static void resolveBaseHREFint(Document jdoc, URI baseHref, String att)
  {
    Elements selected = jdoc.select("*[" + att + "]");

    for (Element e : selected)
    {
      String href = e.attr(att);

      try
      {
        URI u = new URI(href);
        if (!u.isAbsolute())
        {
          URI neu = baseHref.resolve(u);
          e.attr(att, neu.toString());
        }
      } catch (Exception x)
      {
        x.printStackTrace();
      } // catch
    } // for
  }
}
