package app.nfc.record;

import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import app.nfc.NfcMessages;
import app.util.ComputingIterator;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;

/**
 * Record type for smart posters
 * Provides string content through
 * 1. a text record if available
 * 2. the fallback content record otherwise
 */
public class SmartPosterRecord implements ContentSource {
    private final RecordTypeCodes fallbackContent;
    private final TextRecord textRecord;
    private final Action action;
    private final String title;

    private SmartPosterRecord(RecordTypeCodes fallbackContent, TextRecord textRecord,
                              Action action, String title) {
        // Fallback content and action are mandatory; the text record and title may be null.
        this.fallbackContent = Objects.requireNonNull(fallbackContent);
        this.textRecord = textRecord;
        this.action = Objects.requireNonNull(action);
        this.title = title;
    }

    private static void checkPosition(int position) {
        if (position < 0) {
            throw new IndexOutOfBoundsException("position cannot be negative: " + position);
        }
    }

    /**
     * Returns an iterable whose iterators return only those elements which are instances of {@code type}.
     *
     * @param unfiltered an iterable to filter
     * @param type       the type of elements desired
     * @return an iterable whose iterators return only those elements which are instances of {@code type}
     */
    public static <T> Iterable<T> filterByType(final Iterable<?> unfiltered,
                                               final Class<T> type) {
        Objects.requireNonNull(unfiltered);
        Objects.requireNonNull(type);
        // The filter is lazy: each iterator() call walks the source again and sees its current
        // contents.
        return new Iterable<T>() {
            public Iterator<T> iterator() {
                return new ComputingIterator<T>() {
                    private final Iterator<?> unfilteredIterator = unfiltered.iterator();

                    @Override
                    protected T computeNext() {
                        while (unfilteredIterator.hasNext()) {
                            // The unchecked cast is harmless, because only elements passing
                            // isInstance are returned.
                            T element = (T) unfilteredIterator.next();
                            if (type.isInstance(element)) {
                                return element;
                            }
                        }
                        return endOfData();
                    }
                };
            }
        };
    }


    /**
     * Returns the element at the specified position in an iterable.
     *
     * @param iterable   the container
     * @param position   position of the element to return
     * @throws IndexOutOfBoundsException
     */
    public static <T> T getElement(Iterable<T> iterable, int position) {
        Objects.requireNonNull(iterable);
        // List.get does its own bounds check and throws IndexOutOfBoundsException.
        if (iterable instanceof List) {
            return ((List<T>) iterable).get(position);
        }

        if (iterable instanceof Collection) {

            Collection<T> collection = (Collection<T>) iterable;
            // A Collection is checked against its size up front, before any iteration.
            if (position < 0 || position >= collection.size()) {
                throw new IndexOutOfBoundsException("BAD ELEMENT INDEX");
            }
        } else {
            checkPosition(position);
        }
        Iterator<T> iterator = iterable.iterator();
        checkPosition(position);
        int remaining = position;
        while (iterator.hasNext()) {
            T result = iterator.next();
            if (remaining == 0) {
                return result;
            }
            remaining--;
        }
        // position - remaining is the number of elements seen; e.g. position 5 over 3 elements
        // leaves remaining at 2 and reports 3.
        throw new IndexOutOfBoundsException("position (" + position + ") must be less than the number of elements that remained (" + (position - remaining) + ")");
    }

    /**
     * @param type the type field of NDEF record
     * @param records records to be searched in
     * @return the record that has the proper type or null if not found
     */
    private static NdefRecord findRecordByType(byte[] type, NdefRecord[] records) {
        for (NdefRecord ndefRecord : records) {
            if (Arrays.equals(type, ndefRecord.getType())) {
                return ndefRecord;
            }
        }
        return null;
    }

    /**
     * @return the first element of the given type from the iterable, null if no element of this type is found
     */
    private static <T> T firstOfType(Iterable<?> iterable, Class<T> type) {
        Iterable<T> elementsOfType = filterByType(iterable, type);
        // The filtered iterable is not a Collection, so the emptiness check and getElement each
        // run the filter separately.
        return !isEmpty(elementsOfType) ? getElement(elementsOfType, 0) : null;
    }

    /**
     * Returns the single element contained in {@code iterable}.
     *
     * @param iterable the container
     * @throws NoSuchElementException       if the iterable is empty
     * @throws IllegalArgumentException     if the iterable contains multiple elements
     */
    public static <T> T getSingle(Iterable<T> iterable) {
        Iterator<T> iterator = iterable.iterator();
        // An empty iterable throws NoSuchElementException here; fromRecords turns it into
        // IllegalArgumentException.
        T first = iterator.next();
        if (!iterator.hasNext()) {
            return first;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("expected one element but was: <" + first);
        // The message shows at most five elements, then "..." if more remain.
        for (int i = 0; i < 4 && iterator.hasNext(); i++) {
            sb.append(", " + iterator.next());
        }
        if (iterator.hasNext()) {
            sb.append(", ...");
        }
        sb.append('>');
        throw new IllegalArgumentException(sb.toString());
    }

    /**
     * Returns {@code true} if {@code iterable} contains no elements.
     *
     * @return {@code true} if {@code iterable} contains no elements
     */
    public static boolean isEmpty(Iterable<?> iterable) {
        if (iterable instanceof Collection) {
            return ((Collection<?>) iterable).isEmpty();
        }
        return !iterable.iterator().hasNext();
    }

    /**
     * True if the given record is a valid smart poster
     */
    public static boolean isValid(NdefRecord ndefRecord) {
        try {
            parse(ndefRecord);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public static SmartPosterRecord parse(NdefRecord ndefRecord) {
        if (ndefRecord.getTnf() != NdefRecord.TNF_WELL_KNOWN) {
            throw new IllegalArgumentException();
        }
        if (!Arrays.equals(ndefRecord.getType(), NdefRecord.RTD_SMART_POSTER)) {
            throw new IllegalArgumentException();
        }

        NdefMessage msg;
        try {
            // The smart poster payload is itself an NDEF message; a malformed one becomes
            // IllegalArgumentException.
            msg = new NdefMessage(ndefRecord.getPayload());
        } catch (FormatException e) {
            throw new IllegalArgumentException(e);
        }

        return fromRecords(msg.getRecords());
    }

    public static SmartPosterRecord fromRecords(NdefRecord[] records) {
        try {
            List<?> contentRecords = NfcMessages.parseRecords(records);
            // Exactly one RecordTypeCodes record is required: none or several make the poster
            // invalid.
            RecordTypeCodes fallbackContent = getSingle(filterByType(contentRecords, RecordTypeCodes.class));
            // The text record is optional; with several, the first one is used.
            TextRecord textRecord = firstOfType(contentRecords, TextRecord.class);
            Action action = parseAction(records);
            String title = parseTitle(records);

            return new SmartPosterRecord(fallbackContent, textRecord, action, title);
        } catch (NoSuchElementException e) {
            throw new IllegalArgumentException(e);
        }

    }

    /**
     * @param records to be searched in
     * @return if action record found returns its value else {@code Action#UNKNOWN}
     */
    private static Action parseAction(NdefRecord[] records) {
        // Only the first "act" record is read.
        NdefRecord actRecord = findRecordByType(ACTION_RECORD_TYPE, records);
        if (actRecord == null) {
            return Action.UNKNOWN;
        }
        byte[] payload = actRecord.getPayload();
        // A missing action record means UNKNOWN, but one that is present with an empty payload is
        // rejected.
        if (payload == null || payload.length < 1) {
            throw new IllegalArgumentException("action record payload is empty");
        }
        byte value = payload[0];
        // Unlisted byte values map to UNKNOWN, as does -1 through the table.
        return Action.BY_VALUE.containsKey(value) ? Action.BY_VALUE.get(value) : Action.UNKNOWN;
    }

    /**
     * @param records to be searched in
     * @return null if title record not found
     */
    private static String parseTitle(NdefRecord[] records) {
        // Only the first "T" record is read.
        NdefRecord titleRecord = findRecordByType(TITLE_RECORD_TYPE, records);
        if (titleRecord == null) {
            return null;
        }
        // title record is a text record: status byte, language code, then UTF-8 or UTF-16 text
        return TextRecord.parse(titleRecord).getContent();
    }

    @Override
    public String getContent() {
        // The text record takes precedence over the fallback content.
        return textRecord != null ? textRecord.getContent() : fallbackContent.getContent();
    }

    /**
     * Byte value can be:<br>
     * <code>null</code> => <code>UNKNOWN((byte) -1)</code><br>
     * <code>0x00</code> => <code>DO_ACTION((byte) 0)</code><br>
     * <code>0x01</code> => <code>SAVE_FOR_LATER((byte) 1)</code><br>
     * <code>0x02</code> => <code>OPEN_FOR_EDITING((byte) 2)</code><br>
     *
     */
    private enum Action {
        UNKNOWN((byte)-1),
        DO_ACTION((byte) 0),
        SAVE_FOR_LATER((byte) 1),
        OPEN_FOR_EDITING((byte) 2);

        /**
         * Filled from values(); each constant needs a distinct byte, or a later one replaces an
         * earlier one.
         */
        private static final Map<Byte,Action> BY_VALUE = new HashMap<>();

        static {
            for (Action action : values()) {
                BY_VALUE.put(action.getValue(), action);
            }
        }

        private final byte value;

        Action(byte value) {
            this.value = value;
        }

        private byte getValue() {
            return value;
        }

    }

    /**
     * Matched byte for byte against NdefRecord.getType().
     */
    private static final byte[] ACTION_RECORD_TYPE = new byte[]{'a', 'c', 't'};
    private static final byte[] TITLE_RECORD_TYPE = new byte[]{'T'};

}
