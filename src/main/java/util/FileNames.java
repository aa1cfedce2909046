package util;

import com.talrovik.ag.storage.api.entity.requests.CreateEntryRequest;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.UUID;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.SAXException;

import app.file.NameFilter;

/**
 * Names for files, attachments and table ids: characters that a file name or a key can't hold are
 * replaced by '_'; names that come out too long are replaced by a generated, default or fallback
 * name.
 */
public final class FileNames {

    /** Characters not allowed in a file or attachment name. */
    private static final String UNSAFE = "[\\\\/:*?\"<>|\\p{Cntrl}]";

    /** Put before every generated, default and fallback name (set once at start-up). */
    private static String prefix = "";

    private FileNames() {
    }

    public static void init(String namePrefix) {
        prefix = namePrefix != null ? namePrefix : "";
    }

    public static String sanitize(String name) {
        if (name == null) {
            return "";
        }
        return name.trim().replaceAll(UNSAFE, "_");
    }

    public static String normalize(String name) {
        return sanitize(name);
    }

    public static String toSafeName(String name) {
        return sanitize(name);
    }

    /**
     * The last segment of a path, made safe.
     */
    public static String getFileName(String path) {
        if (path == null) {
            return "";
        }
        int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return sanitize(path.substring(slash + 1));
    }

    /**
     * A new unique name on every call.
     */
    public static String generateName() {
        return prefix + UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * The name given to a file whose own name is too long.
     */
    public static String defaultName() {
        return prefix + "file";
    }

    /**
     * The same name on every call, so keys built with it match each other.
     */
    public static String fallbackName() {
        return prefix + "table";
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * The first name the filter accepts, or null.
     */
    public static String findFirst(Collection<String> names, NameFilter filter) {
        if (names == null) {
            return null;
        }
        for (String name : names) {
            if (filter.apply(name)) {
                return name;
            }
        }
        return null;
    }

    /**
     * The id of the entry that a create request makes: "e" followed by the request's id (as
     * CouchbaseRequestDao writes it).
     */
    public static String docIdOf(CreateEntryRequest request) {
        return "e" + request.getId();
    }

    /**
     * Validates an XML document against an XML schema; a document that does not conform throws.
     */
    public static void validate(InputStream xml, InputStream xsd) throws SAXException, IOException {
        SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
        Schema schema = factory.newSchema(new StreamSource(xsd));
        schema.newValidator().validate(new StreamSource(xml));
    }
}
