/*
 * Turns the server's XML into value objects with kXML's pull parser. open positions the parser on
 * the expected root element or throws, and attribute substitutes a per-field default for any
 * attribute that is absent. Only the list reader goes past the root: it reads each direct child
 * element's attributes into a ListItem, files it by tag name, and skips the child's content.
 * Numeric attributes go through Integer.parseInt, so a value that is present but not a number
 * throws NumberFormatException.
 */
import java.io.IOException;
import java.io.InputStream;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the server's three documents: a list, an order and a price.
 */
public final class ResultParser {

    /** A list document: its items, and any other child elements as extras. */
    static PageResult parse(InputStream in) throws IOException, XmlPullParserException {
        KXmlParser parser = open(in, "list");
        PageResult result = new PageResult();
        result.status = Integer.parseInt(attribute(parser, "status", "0"));
        result.total = Integer.parseInt(attribute(parser, "total", "0"));
        result.id = attribute(parser, "id", "");
        result.version = attribute(parser, "version", "");
        // nextTag returns START_TAG for each child and END_TAG at the root's closing tag, which
        // ends the loop; text between children that is not whitespace makes nextTag throw.
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            ListItem item = new ListItem(attribute(parser, "name", ""));
            item.id = attribute(parser, "id", "");
            item.url = attribute(parser, "url", "");
            item.folderFlag = Integer.parseInt(attribute(parser, "folder", "0"));
            item.directFlag = Integer.parseInt(attribute(parser, "direct", "0"));
            item.flag = Integer.parseInt(attribute(parser, "flag", "0"));
            // Only elements named item become list entries; a child with any other name goes to
            // extras, with the same fields read.
            if (parser.getName().equals("item")) {
                result.items.addElement(item);
            } else {
                result.extras.addElement(item);
            }
            // Skips to the child's matching end tag so that nested elements are not read as
            // siblings.
            parser.skipSubTree();
        }
        return result;
    }

    /**
     * Reads only the root's attributes; child elements are never visited.
     */
    static AccountInfo parseOrder(InputStream in) throws IOException, XmlPullParserException {
        KXmlParser parser = open(in, "order");
        AccountInfo info = new AccountInfo();
        info.code = attribute(parser, "code", "");
        info.message = attribute(parser, "message", "");
        info.songName = attribute(parser, "song", "");
        info.singerName = attribute(parser, "singer", "");
        info.price = attribute(parser, "price", "0");
        info.validUntil = attribute(parser, "valid", "");
        info.ringtoneUrl = attribute(parser, "ringtone", "");
        info.melodyUrl = attribute(parser, "melody", "");
        return info;
    }

    static PriceInfo parsePrice(InputStream in) throws IOException, XmlPullParserException {
        KXmlParser parser = open(in, "price");
        PriceInfo info = new PriceInfo();
        // A missing status reads as 1 here, unlike the list's default of 0.
        info.status = Integer.parseInt(attribute(parser, "status", "1"));
        info.songName = attribute(parser, "song", "");
        info.singerName = attribute(parser, "singer", "");
        info.price = attribute(parser, "price", "0");
        info.url = attribute(parser, "url", "");
        return info;
    }

    /** A parser standing on the root element, which must be the named one. */
    private static KXmlParser open(InputStream in, String root) throws IOException, XmlPullParserException {
        KXmlParser parser = new KXmlParser();
        parser.setInput(in, "UTF-8");
        // nextTag skips the XML declaration and whitespace; require then throws
        // XmlPullParserException unless the first element is the named root, whatever its
        // namespace.
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, null, root);
        return parser;
    }

    private static String attribute(KXmlParser parser, String name, String missing) {
        String value = parser.getAttributeValue(null, name);
        // Only a missing attribute gets the default; an empty value is returned as it is.
        return value == null ? missing : value;
    }
}
