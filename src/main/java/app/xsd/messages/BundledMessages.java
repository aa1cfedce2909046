/*
 * Extends the XML Schema document declaration of the MSV verifier shaded into Woodstox.
 * createAcceptor builds XSAcceptor instances from the grammar's top-level expression. Messages are
 * localized from the XML Schema verifier's resource bundle, and any failure there falls back to
 * the parent's lookup.
 */
package app.xsd.messages;

import com.ctc.wstx.shaded.msv_core.grammar.AttributeExp;
import com.ctc.wstx.shaded.msv_core.grammar.Expression;
import com.ctc.wstx.shaded.msv_core.grammar.NamespaceNameClass;
import com.ctc.wstx.shaded.msv_core.grammar.xmlschema.XMLSchemaGrammar;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import com.ctc.wstx.shaded.msv_core.verifier.Acceptor;
import com.ctc.wstx.shaded.msv_core.verifier.regexp.AttributeFeeder;
import com.ctc.wstx.shaded.msv_core.verifier.regexp.xmlschema.XSAcceptor;
import com.ctc.wstx.shaded.msv_core.verifier.regexp.xmlschema.XSREDocDecl;

public class BundledMessages extends XSREDocDecl {
    /**
     * Matches any attribute in the schema-instance namespace with any string value.
     */
    protected final AttributeExp xsiResolver = 
        new AttributeExp(
            new NamespaceNameClass(
                "http://www.w3.org/2001/XMLSchema-instance"),
                Expression.anyString);
    
    protected final XMLSchemaGrammar context;

    public BundledMessages(XMLSchemaGrammar defaults) {
        super(defaults);
        this.context = defaults;
    }

    @Override
    public Acceptor createAcceptor() {
        // Starts validation at the top-level expression with no owning element and an empty
        // continuation.
        return new XSAcceptor(this, topLevel, null, Expression.epsilon);
    }

    @Override
    public String localizeMessage(String key, Object[] arguments) {
        // A missing bundle, a missing key or a bad format all end in the catch block, so the
        // parent's message is used instead.
        try {
            ResourceBundle bundle = ResourceBundle.getBundle(
                    "com.ctc.wstx.shaded.msv_core.verifier.regexp.xmlschema.Messages");
            String format = bundle.getString(key);
            return MessageFormat.format(format, arguments);
        }
        catch (Exception e) {
            return super.localizeMessage(key, arguments);
        }
    }

    /**
     * Gives classes in this package access to the inherited attribute feeder.
     */
    AttributeFeeder getHandler() {
      return attFeeder;
    }
}
