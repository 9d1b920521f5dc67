/*
 * Checks a directory of seven JSON contract files describing screens, transitions, features,
 * reference states, assets, coverage rows and known unknowns, and collects every problem found
 * instead of stopping at the first. validate parses each required file with the nested strict
 * parser and checks its schema and status. It then pulls out each file's array, gathers ids and
 * checks item fields and cross-references against those id sets. Finally it blocks a verified
 * document status while any known unknown is not closed, and walks all parsed documents for
 * evidence paths that must resolve to existing files. All messages go into one list that ends up
 * in an immutable Result.
 */
package tw.renvofen.cleanroom;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

public final class ObservableBehaviorContractValidator {
    /**
     * Maps each required file name to its expected schema string and top-level array name. Map.of
     * iteration order is unspecified, so per-file errors may appear in a different order between
     * runs. The array names are repeated as literals where validate extracts collections, so a
     * rename must touch both places.
     */
    private static final Map<String, FileContract> FILES = Map.of(
        "screen_catalog.json",
        new FileContract("cleanroom.observable.screen-catalog.v1", "screens"),
        "transition_graph.json",
        new FileContract("cleanroom.observable.transition-graph.v1", "transitions"),
        "feature_contracts.json",
        new FileContract("cleanroom.observable.feature-contracts.v1", "features"),
        "reference_state_manifest.json",
        new FileContract("cleanroom.observable.reference-state-manifest.v1", "states"),
        "asset_role_catalog.json",
        new FileContract("cleanroom.observable.asset-role-catalog.v1", "assets"),
        "coverage_matrix.json",
        new FileContract("cleanroom.observable.coverage-matrix.v1", "coverage"),
        "known_unknowns.json",
        new FileContract("cleanroom.observable.known-unknowns.v1", "knownUnknowns")
    );
    /**
     * Closed set of status strings accepted both for whole documents and for individual items. Any
     * other value, including an absent field or a non-string, is reported by requireStatus.
     */
    private static final Set<String> STATUSES = Set.of(
        "verified", "partial", "implemented_pending_host", "reference_only",
        "excluded", "open", "blocked", "closed", "not_applicable"
    );
    /**
     * Contract problems never throw here; they only add messages. A missing or unparseable file is
     * reported and its collection comes back empty, so the later checks still run on the remaining
     * files. appRoot must be non-null because toAbsolutePath is called on it.
     */
    public Result validate(Path contractRoot, Path appRoot) {
        List<String> errors = new ArrayList<>();
        Map<String, Map<String, Object>> documents = new LinkedHashMap<>();
        // Normalizing first collapses segments such as app/../app before the grandparent is taken.
        // For example, /work/repo/app gives projectRoot /work, while /x keeps /x itself because
        // its parent / has no parent.
        Path normalizedAppRoot = appRoot.toAbsolutePath().normalize();
        // Evidence references must stay inside the app root's grandparent when it exists.
        Path projectRoot = normalizedAppRoot.getParent() == null
            || normalizedAppRoot.getParent().getParent() == null
            ? normalizedAppRoot
            : normalizedAppRoot.getParent().getParent();
        // Counted before parsing so that extra .json files are noticed; the same count is returned
        // in the Result.
        int jsonFileCount = countJsonFiles(contractRoot, errors);
        for (var expected : FILES.entrySet()) {
            Path file = contractRoot.resolve(expected.getKey());
            // An absent required file, or a directory with that name, is reported and skipped, so
            // it never enters documents.
            if (!Files.isRegularFile(file)) {
                errors.add("missing required contract: " + expected.getKey());
                continue;
            }
            try {
                // Reads the whole file as UTF-8. StrictJson signals malformed text with
                // IllegalArgumentException, which is caught below and prefixed with the file name.
                Object parsed = StrictJson.parse(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
                // The root must be a JSON object; an array or scalar root is reported and the file
                // is not stored.
                Map<String, Object> root = object(parsed, expected.getKey(), errors);
                if (root == null) {
                    continue;
                }
                // Stored before the schema and status checks, so a document with a wrong schema
                // still has its items validated.
                documents.put(expected.getKey(), root);
                requireEquals(root.get("schema"), expected.getValue().schema(), expected.getKey() + ".schema", errors);
                requireStatus(root.get("status"), expected.getKey() + ".status", errors);
            } catch (IOException | IllegalArgumentException error) {
                errors.add(expected.getKey() + " parse failure: " + error.getMessage());
            }
        }
        // Only the number of .json files is compared. Seven files with one wrong name pass this
        // check, but the required name is already reported as missing above.
        if (jsonFileCount != FILES.size()) {
            errors.add("contract directory must contain exactly seven JSON files; actual=" + jsonFileCount);
        }
        // Each call reports a missing or non-array field and drops non-object entries, so the
        // loops below only ever see maps.
        List<Map<String, Object>> screens = collection(documents, "screen_catalog.json", "screens", errors);
        List<Map<String, Object>> transitions = collection(documents, "transition_graph.json", "transitions", errors);
        List<Map<String, Object>> features = collection(documents, "feature_contracts.json", "features", errors);
        List<Map<String, Object>> states = collection(documents, "reference_state_manifest.json", "states", errors);
        List<Map<String, Object>> assets = collection(documents, "asset_role_catalog.json", "assets", errors);
        List<Map<String, Object>> coverage = collection(documents, "coverage_matrix.json", "coverage", errors);
        List<Map<String, Object>> unknowns = collection(documents, "known_unknowns.json", "knownUnknowns", errors);
        // Only these four id sets serve as reference targets. Asset, coverage and known-unknown
        // ids are checked for uniqueness but are never referenced.
        Set<String> screenIds = uniqueIds(screens, "screen", errors);
        Set<String> transitionIds = uniqueIds(transitions, "transition", errors);
        Set<String> featureIds = uniqueIds(features, "feature", errors);
        Set<String> stateIds = uniqueIds(states, "state", errors);
        uniqueIds(assets, "asset", errors);
        uniqueIds(coverage, "coverage", errors);
        uniqueIds(unknowns, "knownUnknown", errors);
        for (Map<String, Object> screen : screens) {
            requireText(screen, "title", "screen", errors);
            requireText(screen, "role", "screen", errors);
            requireNonEmptyTextList(screen, "states", "screen", errors);
            requireNonEmptyTextList(screen, "actions", "screen", errors);
            // The label embeds the raw id, which prints as null when the id was missing.
            requireStatus(screen.get("status"), "screen " + screen.get("id"), errors);
        }
        for (Map<String, Object> transition : transitions) {
            // A missing from, to or featureId produces a non-blank-text error rather than an
            // unknown-reference error, because requireReference returns early on null.
            requireReference(transition, "from", screenIds, "screen", errors);
            requireReference(transition, "to", screenIds, "screen", errors);
            requireReference(transition, "featureId", featureIds, "feature", errors);
            requireText(transition, "action", "transition", errors);
            requireText(transition, "guard", "transition", errors);
            requireText(transition, "observableOutcome", "transition", errors);
            requireStatus(transition.get("status"), "transition " + transition.get("id"), errors);
        }
        for (Map<String, Object> feature : features) {
            requireText(feature, "title", "feature", errors);
            // Each of these five arrays must be present and contain at least one non-blank string.
            for (String semanticField : List.of("inputs", "preconditions", "stateChanges", "outputs", "errors")) {
                requireNonEmptyTextList(feature, semanticField, "feature " + feature.get("id"), errors);
            }
            requireText(feature, "undo", "feature", errors);
            requireText(feature, "readback", "feature", errors);
            // Unlike the semantic lists, screenIds may be an empty array; a missing or non-array
            // value is still reported by list.
            for (String screenId : textList(feature.get("screenIds"), "feature.screenIds", errors)) {
                if (!screenIds.contains(screenId)) {
                    errors.add("feature references unknown screen: " + screenId);
                }
            }
            requireStatus(feature.get("status"), "feature " + feature.get("id"), errors);
        }
        for (Map<String, Object> state : states) {
            requireReference(state, "screenId", screenIds, "screen", errors);
            requireText(state, "sourceType", "state", errors);
            requireText(state, "observableSummary", "state", errors);
            requireStatus(state.get("status"), "state " + state.get("id"), errors);
        }
        for (Map<String, Object> asset : assets) {
            // A missing role returns null, which skips the runtime rule below.
            String role = requireText(asset, "role", "asset", errors);
            Object allowed = asset.get("allowedInRuntime");
            if (!(allowed instanceof Boolean)) {
                errors.add("asset.allowedInRuntime must be boolean: " + asset.get("id"));
            }
            // Example: role reference_only with allowedInRuntime true is rejected. With false, or
            // with a non-boolean value already reported above, this rule passes.
            if ("reference_only".equals(role) && Boolean.TRUE.equals(allowed)) {
                errors.add("reference-only asset cannot enter runtime: " + asset.get("id"));
            }
            requireText(asset, "source", "asset", errors);
            requireStatus(asset.get("status"), "asset " + asset.get("id"), errors);
        }
        // Every coverage row must point at an existing feature, screen and state at the same time.
        for (Map<String, Object> row : coverage) {
            requireReference(row, "featureId", featureIds, "feature", errors);
            requireReference(row, "screenId", screenIds, "screen", errors);
            requireReference(row, "stateId", stateIds, "state", errors);
            requireStatus(row.get("status"), "coverage " + row.get("id"), errors);
            requireText(row, "gap", "coverage", errors);
        }
        // Counts each known unknown whose status is not closed. An unsupported status makes
        // requireStatus return null, so it counts as open too; for example, statuses closed, open
        // and bogus give 2.
        int openUnknowns = 0;
        for (Map<String, Object> unknown : unknowns) {
            String status = requireStatus(unknown.get("status"), "known unknown " + unknown.get("id"), errors);
            requireText(unknown, "title", "known unknown", errors);
            requireText(unknown, "blockingClaim", "known unknown", errors);
            requireNonEmptyTextList(unknown, "requiredEvidence", "known unknown", errors);
            requireText(unknown, "nextAction", "known unknown", errors);
            if (!"closed".equals(status)) {
                openUnknowns++;
            }
            // hasEvidence only checks that a reference is present. Whether the path resolves is
            // checked later by validateEvidence.
            if ("closed".equals(status) && !hasEvidence(unknown)) {
                errors.add("closed known unknown requires evidence: " + unknown.get("id"));
            }
        }
        // Only top-level document statuses are blocked; items marked verified are not affected by
        // open unknowns.
        if (openUnknowns > 0) {
            for (Map.Entry<String, Map<String, Object>> document : documents.entrySet()) {
                if ("verified".equals(document.getValue().get("status"))) {
                    errors.add(document.getKey() + " cannot claim verified while known unknowns remain open");
                }
            }
        }
        // One counter is shared across all documents, so the Result holds the total number of
        // resolved references.
        EvidenceCounter evidence = new EvidenceCounter();
        for (var document : documents.entrySet()) {
            validateEvidence(document.getValue(), normalizedAppRoot, projectRoot, document.getKey(), evidence, errors);
        }
        // This fires only when no transition had a usable id, each case already reported by
        // uniqueIds.
        if (transitionIds.isEmpty() && !transitions.isEmpty()) errors.add("transition ids unavailable");
        return new Result(jsonFileCount, screens.size(), transitions.size(), features.size(),
            evidence.count, openUnknowns, errors);
    }
    /**
     * Counts regular files directly inside root whose names end in .json, without descending into
     * subdirectories. A root that is not a directory yields 0 without an error of its own; the
     * missing-file messages cover that case.
     */
    private static int countJsonFiles(Path root, List<String> errors) {
        if (!Files.isDirectory(root)) return 0;
        try (Stream<Path> stream = Files.list(root)) {
            return (int) stream.filter(Files::isRegularFile)
                .filter(path -> path.getFileName().toString().endsWith(".json"))
                .count();
        } catch (IOException error) {
            // A listing failure is reported, and the resulting count of 0 also triggers the
            // exact-count error in validate.
            errors.add("cannot list contract directory: " + error.getMessage());
            return 0;
        }
    }
    /**
     * Returns an empty list silently for a document that was never stored, because its absence is
     * already reported. Non-object entries are reported with their index, for example
     * screen_catalog.json.screens[2], and then skipped.
     */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> collection(Map<String, Map<String, Object>> documents, String file,
            String field, List<String> errors) {
        Map<String, Object> root = documents.get(file);
        if (root == null) return Collections.emptyList();
        List<Object> values = list(root.get(field), file + "." + field, errors);
        List<Map<String, Object>> result = new ArrayList<>();
        for (int index = 0; index < values.size(); index++) {
            Map<String, Object> item = object(values.get(index), file + "." + field + "[" + index + "]", errors);
            if (item != null) result.add(item);
        }
        return result;
    }
    /**
     * Ids come back in first-seen order. An item without a non-blank text id is reported and
     * skipped. An id is reported again for each repeat, so three copies of one id give two
     * duplicate errors.
     */
    private static Set<String> uniqueIds(List<Map<String, Object>> items, String label, List<String> errors) {
        Set<String> ids = new LinkedHashSet<>();
        for (Map<String, Object> map : items) {
            String id = requireText(map, "id", label, errors);
            if (id != null && !ids.add(id)) errors.add("duplicate " + label + " id: " + id);
        }
        return ids;
    }
    /**
     * Reports either a missing value or a value not in ids, never both.
     */
    private static void requireReference(Map<String, Object> item, String field, Set<String> ids,
            String label, List<String> errors) {
        String value = requireText(item, field, label + " reference", errors);
        if (value != null && !ids.contains(value)) errors.add("unknown " + label + " reference: " + value);
    }
    /**
     * Returns the text, or null after adding an error; whitespace-only strings and non-strings
     * count as missing alike.
     */
    private static String requireText(Map<String, Object> item, String field, String label, List<String> errors) {
        Object value = item.get(field);
        if (value instanceof String text && !text.isBlank()) return text;
        errors.add(label + "." + field + " must be non-blank text");
        return null;
    }
    /**
     * An array holding only invalid entries reports each bad entry and also reports being empty.
     */
    private static void requireNonEmptyTextList(Map<String, Object> item, String field, String label, List<String> errors) {
        List<String> values = textList(item.get(field), label + "." + field, errors);
        if (values.isEmpty()) errors.add(label + "." + field + " must not be empty");
    }
    /**
     * Keeps the valid entries and reports each invalid one. A non-array value gives an empty list
     * after list reports it.
     */
    private static List<String> textList(Object value, String label, List<String> errors) {
        List<Object> values = list(value, label, errors);
        List<String> result = new ArrayList<>();
        for (Object entry : values) {
            if (entry instanceof String text && !text.isBlank()) result.add(text);
            else errors.add(label + " must contain only non-blank text");
        }
        return result;
    }
    /**
     * Returns the status or null. The message shows the raw value, for example null when the field
     * is absent.
     */
    private static String requireStatus(Object value, String label, List<String> errors) {
        if (value instanceof String status && STATUSES.contains(status)) return status;
        errors.add(label + " has unsupported status: " + value);
        return null;
    }
    private static void requireEquals(Object actual, Object expected, String label,
            List<String> errors) {
        // expected is the receiver, so a null actual value produces a message instead of a
        // NullPointerException.
        if (!expected.equals(actual)) {
            errors.add(label + " expected=" + expected + " actual=" + actual);
        }
    }
    /**
     * The cast is unchecked; keys are assumed to be strings, which holds for maps built by
     * StrictJson.object.
     */
    private static Map<String, Object> object(Object value, String label, List<String> errors) {
        if (!(value instanceof Map<?, ?>)) {
            errors.add(label + " must be an object");
            return null;
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> result = (Map<String, Object>) value;
        return result;
    }
    /**
     * Returns an empty list on mismatch so callers can iterate without a null check.
     */
    private static List<Object> list(Object value, String label, List<String> errors) {
        if (!(value instanceof List<?>)) {
            errors.add(label + " must be an array");
            return Collections.emptyList();
        }
        @SuppressWarnings("unchecked")
        List<Object> result = (List<Object>) value;
        return result;
    }
    /**
     * True when evidenceRef is non-blank text, or when evidenceRefs is a non-empty array of any
     * elements; the paths themselves are not checked here.
     */
    private static boolean hasEvidence(Map<String, Object> item) {
        Object singular = item.get("evidenceRef");
        Object plural = item.get("evidenceRefs");
        return singular instanceof String text && !text.isBlank()
            || plural instanceof List<?> values && !values.isEmpty();
    }
    /**
     * Walks nested maps and lists to any depth and ignores scalars. Every evidenceRef value, and
     * each element of an evidenceRefs array, is validated and counted wherever it sits. context is
     * only the file name, so messages do not show where in the document the reference was.
     */
    private static void validateEvidence(Object value, Path appRoot, Path projectRoot,
            String context, EvidenceCounter counter, List<String> errors) {
        if (value instanceof Map<?, ?> map) {
            for (var entry : map.entrySet()) {
                // String.valueOf guards against non-string keys, although StrictJson only produces
                // string keys.
                String key = String.valueOf(entry.getKey());
                if ("evidenceRef".equals(key)) {
                    validateEvidencePath(entry.getValue(), appRoot, projectRoot, context, counter, errors);
                } else if ("evidenceRefs".equals(key)) {
                    if (entry.getValue() instanceof List<?> refs) {
                        for (Object ref : refs) {
                            validateEvidencePath(ref, appRoot, projectRoot, context, counter, errors);
                        }
                    } else {
                        // Nothing inside a non-array evidenceRefs value is walked further.
                        errors.add(context + ".evidenceRefs must be an array");
                    }
                } else {
                    validateEvidence(entry.getValue(), appRoot, projectRoot, context, counter, errors);
                }
            }
        } else if (value instanceof List<?> items) {
            for (Object item : items) {
                validateEvidence(item, appRoot, projectRoot, context, counter, errors);
            }
        }
    }
    /**
     * A reference must be non-blank text, parse as a relative path, resolve against appRoot to a
     * regular file, and stay under projectRoot after normalization. With appRoot /work/repo/app,
     * ../docs/x.md resolves to /work/repo/docs/x.md and passes if the file exists. ../../../etc/x
     * resolves to /etc/x, lies outside /work and is rejected.
     */
    private static void validateEvidencePath(Object value, Path appRoot, Path projectRoot,
            String context, EvidenceCounter counter, List<String> errors) {
        if (!(value instanceof String ref) || ref.isBlank()) {
            errors.add(context + " has blank evidence reference");
            return;
        }
        Path relative;
        try {
            relative = Paths.get(ref);
        } catch (InvalidPathException error) {
            errors.add(context + " invalid evidence path: " + ref);
            return;
        }
        if (relative.isAbsolute()) {
            errors.add(context + " evidence must be project-relative: " + ref);
            return;
        }
        // normalize removes the .. segments, so the startsWith check compares real path elements
        // rather than string prefixes.
        Path resolved = appRoot.resolve(relative).normalize();
        if (!resolved.startsWith(projectRoot) || !Files.isRegularFile(resolved)) {
            errors.add(context + " unresolved evidence: " + ref);
            return;
        }
        // Incremented only after every check has passed.
        counter.count++;
    }
    /**
     * Mutable holder that lets the recursive walk increment one shared total.
     */
    private static final class EvidenceCounter {
        int count;
    }
    /**
     * Recursive-descent JSON parser with a single cursor, index, shared by all methods. Objects
     * become insertion-ordered LinkedHashMap, arrays ArrayList, numbers BigDecimal, true and false
     * Boolean, and null Java null. It rejects duplicate keys, leading zeros, raw control
     * characters in strings and trailing content, throwing IllegalArgumentException with the
     * offset.
     */
    private static final class StrictJson {
        private final String text;
        private int index;
        private StrictJson(String text) { this.text = text; }
        static Object parse(String text) {
            StrictJson reader = new StrictJson(text);
            Object value = reader.value();
            reader.space();
            // After the single top-level value and any whitespace, the cursor must be at the end;
            // for example, {} {} fails here.
            if (reader.index != reader.text.length()) throw reader.error("trailing content");
            return value;
        }
        /**
         * Dispatches on the first non-space character. Anything unrecognized falls to number, so a
         * stray x fails with digit required.
         */
        private Object value() {
            space();
            if (index >= text.length()) throw error("value required");
            char c = text.charAt(index);
            return switch (c) {
                case '{' -> object();
                case '[' -> array();
                case '"' -> string();
                case 't' -> literal("true", Boolean.TRUE);
                case 'f' -> literal("false", Boolean.FALSE);
                case 'n' -> literal("null", null);
                default -> number();
            };
        }
        private Map<String, Object> object() {
            // Steps past the opening brace that value already matched.
            index++;
            Map<String, Object> result = new LinkedHashMap<>();
            space();
            if (take('}')) return result;
            while (true) {
                space();
                if (index >= text.length() || text.charAt(index) != '"') throw error("object key required");
                String key = string();
                space(); expect(':');
                Object value = value();
                // Checked after the value is parsed, so the reported offset points past the
                // repeated entry.
                if (result.containsKey(key)) throw error("duplicate key: " + key);
                result.put(key, value);
                space();
                if (take('}')) return result;
                // A trailing comma, as in {"a":1,}, then fails on the next pass with object key
                // required.
                expect(',');
            }
        }
        private List<Object> array() {
            index++;
            List<Object> result = new ArrayList<>();
            space();
            if (take(']')) return result;
            while (true) {
                result.add(value());
                space();
                if (take(']')) return result;
                // A trailing comma, as in [1,], makes the next value call fall to number and fail
                // with digit required.
                expect(',');
            }
        }
        private String string() {
            expect('"');
            StringBuilder result = new StringBuilder();
            while (index < text.length()) {
                char c = text.charAt(index++);
                if (c == '"') return result.toString();
                if (c == '\\') {
                    if (index >= text.length()) throw error("unterminated escape");
                    char escaped = text.charAt(index++);
                    switch (escaped) {
                        case '"', '\\', '/' -> result.append(escaped);
                        case 'b' -> result.append('\b');
                        case 'f' -> result.append('\f');
                        case 'n' -> result.append('\n');
                        case 'r' -> result.append('\r');
                        case 't' -> result.append('\t');
                        case 'u' -> result.append(unicode());
                        default -> throw error("invalid escape: " + escaped);
                    }
                } else if (c < 0x20) {
                    throw error("control character in string");
                } else {
                    result.append(c);
                }
            }
            throw error("unterminated string");
        }
        /**
         * Reads exactly four hex characters and yields one UTF-16 char. A character outside the
         * BMP arrives as two escapes that are appended in turn.
         */
        private char unicode() {
            if (index + 4 > text.length()) throw error("short unicode escape");
            String value = text.substring(index, index + 4);
            index += 4;
            try { return (char) Integer.parseInt(value, 16); }
            catch (NumberFormatException error) { throw error("invalid unicode escape"); }
        }
        /**
         * Example: -0.5e+3 takes the sign, 0, .5, then e+3, and the whole span becomes BigDecimal
         * -5E+2.
         */
        private Object number() {
            int start = index;
            // A lone - at the end of the text fails here; - followed by a non-digit fails in
            // digits.
            if (take('-') && index >= text.length()) throw error("invalid number");
            if (take('0')) {
                // Rejects forms such as 01, while 0, 0.5 and 0e1 are allowed.
                if (index < text.length() && Character.isDigit(text.charAt(index))) throw error("leading zero");
            } else digits();
            if (take('.')) digits();
            if (index < text.length() && (text.charAt(index) == 'e' || text.charAt(index) == 'E')) {
                index++;
                if (index < text.length() && (text.charAt(index) == '+' || text.charAt(index) == '-')) index++;
                digits();
            }
            try { return new BigDecimal(text.substring(start, index)); }
            catch (NumberFormatException error) { throw error("invalid number"); }
        }
        /**
         * Requires at least one digit, so 1. or 1e fails.
         */
        private void digits() {
            int start = index;
            while (index < text.length() && Character.isDigit(text.charAt(index))) index++;
            if (start == index) throw error("digit required");
        }
        private Object literal(String token, Object value) {
            // A partial token such as tru fails here. A longer run such as truex fails later as
            // trailing content or as a missing separator.
            if (!text.startsWith(token, index)) throw error("expected " + token);
            index += token.length();
            return value;
        }
        /**
         * Skips whitespace first, unlike take, which only checks the current character.
         */
        private void expect(char expected) {
            space();
            if (!take(expected)) throw error("expected '" + expected + "'");
        }
        private boolean take(char expected) {
            if (index < text.length() && text.charAt(index) == expected) { index++; return true; }
            return false;
        }
        private void space() {
            while (index < text.length() && Character.isWhitespace(text.charAt(index))) index++;
        }
        /**
         * Returns the exception instead of throwing it, so callers write throw error(...) and the
         * switch arms can still end in throw.
         */
        private IllegalArgumentException error(String message) {
            return new IllegalArgumentException(message + " at offset " + index);
        }
    }
    /**
     * Only schema is read by validate; the array names are passed there as literals.
     */
    private record FileContract(String schema, String collection) {}
    public record Result(
        int contractFileCount,
        int screenCount,
        int transitionCount,
        int featureCount,
        int evidenceReferenceCount,
        int openKnownUnknownCount,
        List<String> errors
    ) {
        public Result {
            // List.copyOf makes an unmodifiable snapshot, so the validator's working list cannot
            // change a Result after it is returned.
            errors = List.copyOf(errors);
        }
        /**
         * The counts are informational only; passing depends solely on an empty error list.
         */
        public boolean passes() {
            return errors.isEmpty();
        }
    }
}
