/*
 * Stand-in part: XML replies of the management REST server (see ManagementServer).
 * A small element builder, and the JSON <-> XML mapping used where a client asks for XML of
 * something kept as JSON (user configurations, confidential clients).
 */
package stubs.management;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

final class Xml {
    final String name;
    private final Map<String, String> attributes = new LinkedHashMap<>();
    private final List<Xml> children = new ArrayList<>();
    private String text;

    Xml(String name) {
        this.name = name;
    }

    Xml attr(String key, Object value) {
        if (value != null)
            attributes.put(key, String.valueOf(value));
        return this;
    }

    Xml add(Xml child) {
        children.add(child);
        return this;
    }

    /** Adds a child element and returns the child. */
    Xml child(String childName) {
        Xml child = new Xml(childName);
        children.add(child);
        return child;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        write(sb, "");
        return sb.toString();
    }

    private void write(StringBuilder sb, String indent) {
        sb.append(indent).append('<').append(name);
        for (Map.Entry<String, String> a : attributes.entrySet())
            sb.append(' ').append(a.getKey()).append("=\"").append(escape(a.getValue())).append('"');
        if (children.isEmpty() && text == null) {
            sb.append("/>\n");
            return;
        }
        sb.append('>');
        if (text != null) {
            sb.append(escape(text)).append("</").append(name).append(">\n");
            return;
        }
        sb.append('\n');
        for (Xml c : children)
            c.write(sb, indent + "  ");
        sb.append(indent).append("</").append(name).append(">\n");
    }

    static String escape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '&': sb.append("&amp;"); break;
            case '"': sb.append("&quot;"); break;
            case '\n': sb.append("&#10;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Name of the elements of a list: "clients" holds "client"s, anything else "item"s. */
    private static String singular(String plural) {
        return plural.length() > 1 && plural.endsWith("s") ? plural.substring(0, plural.length() - 1) : "item";
    }

    /** JSON object as XML: primitives become attributes, objects child elements, arrays lists. */
    static Xml fromJson(String name, JsonElement json) {
        Xml x = new Xml(name);
        if (json.isJsonPrimitive()) {
            x.text = json.getAsString();
        } else if (json.isJsonArray()) {
            for (JsonElement item : json.getAsJsonArray())
                x.add(fromJson(singular(name), item));
        } else if (json.isJsonObject()) {
            for (Map.Entry<String, JsonElement> m : json.getAsJsonObject().entrySet()) {
                if (m.getValue().isJsonPrimitive())
                    x.attr(m.getKey(), m.getValue().getAsString());
                else if (!m.getValue().isJsonNull())
                    x.add(fromJson(m.getKey(), m.getValue()));
            }
        }
        return x;
    }

    /** The reverse of {@link #fromJson}, for configurations sent as XML. */
    static JsonObject toJson(byte[] xml) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
        return toJson(doc.getDocumentElement()).getAsJsonObject();
    }

    private static JsonElement toJson(Element e) {
        List<Element> elements = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element)
                elements.add((Element) n);
        NamedNodeMap attrs = e.getAttributes();
        if (elements.isEmpty() && attrs.getLength() == 0 && !e.getTextContent().trim().isEmpty())
            return new JsonPrimitive(e.getTextContent());
        boolean list = attrs.getLength() == 0 && !elements.isEmpty();
        for (Element c : elements)
            list &= c.getNodeName().equals(singular(e.getNodeName()));
        if (list) {
            JsonArray a = new JsonArray();
            for (Element c : elements)
                a.add(toJson(c));
            return a;
        }
        JsonObject o = new JsonObject();
        for (int i = 0; i < attrs.getLength(); i++)
            o.addProperty(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
        for (Element c : elements)
            o.add(c.getNodeName(), toJson(c));
        return o;
    }
}
