package service;

/**
 * Translation resources (languages, flavours) read from the system database.
 */
public interface TranslationService {

    /** Looks up the resource tables and loads their rows, the app name and the flavour. */
    void initialize();

    /** Forgets the loaded rows and names, so the next initialize reads them again. */
    void cleanLanguages();
}
