package app.xsd.messages;

import grammar.ActionHelper;
import grammar.NamespaceResolver;
import grammar.TertiaryAction;

import schema.Defaults;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import validation.ErrorHandler;
import validation.ExecutedCommandBackup;

import verification.Verifier;

public class BundledMessages extends ExecutedCommandBackup {
    protected final NamespaceResolver xsiResolver = 
        new NamespaceResolver(
            new TertiaryAction(
                "http://www.w3.org/2001/XMLSchema-instance"),
                ActionHelper.defaultMode);
    
    protected final Defaults context;

    public BundledMessages(Defaults defaults) {
        super(defaults);
        this.context = defaults;
    }

    @Override
    public Verifier createVerifier() {
        return new SchemaVerifier(this, schema, null, ActionHelper.defaultAction);
    }

    @Override
    public String formatMessage(String key, Object[] arguments) {
        try {
            ResourceBundle bundle = ResourceBundle.getBundle(
                    "com.ctc.wstx.shaded.msv_core.verifier.regexp.xmlschema.Messages");
            String format = bundle.getString(key);
            return MessageFormat.format(format, arguments);
        }
        catch (Exception e) {
            return super.formatMessage(key, arguments);
        }
    }

    ErrorHandler getHandler() {
      return handler;
    }
}
