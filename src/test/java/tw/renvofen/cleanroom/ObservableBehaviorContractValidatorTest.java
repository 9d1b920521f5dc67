/*
 * Writes seven one-record contract files, validates them against an app root holding one evidence
 * file, then breaks a single screen reference and expects exactly one error. The records refer to
 * each other by id (transition and coverage to screen home and feature f1, coverage to state s1),
 * so every reference resolves in the passing run.
 */
package tw.renvofen.cleanroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Seven small contract files validate against a tiny app root; one broken reference fails them. */
public class ObservableBehaviorContractValidatorTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test public void smallContractPassesAndABrokenReferenceFails() throws Exception {
        // The nested app root holds notes.md, the file the known-unknown record cites as
        // evidenceRef.
        Path appRoot = Files.createDirectories(folder.getRoot().toPath().resolve("w/p/app"));
        Files.writeString(appRoot.resolve("notes.md"), "evidence");
        Path contracts = Files.createDirectories(folder.getRoot().toPath().resolve("contracts"));
        // Its status is closed, which is why the open known-unknown count below is 0.
        String unknown = "{\"id\":\"k1\",\"status\":\"closed\",\"title\":\"t\",\"blockingClaim\":\"c\","
                + "\"requiredEvidence\":[\"e\"],\"nextAction\":\"n\",\"evidenceRef\":\"notes.md\"}";
        // Each value holds the schema name, the array key and the one record for that file.
        Map<String, String[]> files = Map.of(
                "screen_catalog.json", new String[] {"screen-catalog", "screens",
                        "{\"id\":\"home\",\"title\":\"首頁\",\"role\":\"entry\",\"states\":[\"idle\"],\"actions\":[\"open\"],\"status\":\"verified\"}"},
                "transition_graph.json", new String[] {"transition-graph", "transitions",
                        "{\"id\":\"t1\",\"from\":\"home\",\"to\":\"home\",\"featureId\":\"f1\",\"action\":\"tap\",\"guard\":\"none\",\"observableOutcome\":\"shown\",\"status\":\"partial\"}"},
                "feature_contracts.json", new String[] {"feature-contracts", "features",
                        "{\"id\":\"f1\",\"title\":\"f\",\"inputs\":[\"i\"],\"preconditions\":[\"p\"],\"stateChanges\":[\"s\"],\"outputs\":[\"o\"],\"errors\":[\"e\"],\"undo\":\"u\",\"readback\":\"r\",\"screenIds\":[\"home\"],\"status\":\"partial\"}"},
                "reference_state_manifest.json", new String[] {"reference-state-manifest", "states",
                        "{\"id\":\"s1\",\"screenId\":\"home\",\"sourceType\":\"capture\",\"observableSummary\":\"list\",\"status\":\"partial\"}"},
                "asset_role_catalog.json", new String[] {"asset-role-catalog", "assets",
                        "{\"id\":\"a1\",\"role\":\"icon\",\"allowedInRuntime\":true,\"source\":\"own\",\"status\":\"partial\"}"},
                "coverage_matrix.json", new String[] {"coverage-matrix", "coverage",
                        "{\"id\":\"c1\",\"featureId\":\"f1\",\"screenId\":\"home\",\"stateId\":\"s1\",\"status\":\"partial\",\"gap\":\"none\"}"},
                "known_unknowns.json", new String[] {"known-unknowns", "knownUnknowns", unknown});
        for (var file : files.entrySet()) {
            String[] part = file.getValue();
            // For the screens file this yields schema cleanroom.observable.screen-catalog.v1 with
            // a one-entry screens array.
            Files.writeString(contracts.resolve(file.getKey()), "{\"schema\":\"cleanroom.observable." + part[0]
                    + ".v1\",\"status\":\"partial\",\"" + part[1] + "\":[" + part[2] + "]}", StandardCharsets.UTF_8);
        }
        ObservableBehaviorContractValidator.Result passing = new ObservableBehaviorContractValidator().validate(contracts, appRoot);
        // The error list is the failure message, so a broken fixture shows what the validator
        // reported.
        assertTrue(passing.errors().toString(), passing.passes());
        // Expected: 7 contract files, 1 screen (home), 1 evidence reference (notes.md) and 0 open
        // known unknowns.
        assertEquals(List.of(7, 1, 1, 0), List.of(passing.contractFileCount(), passing.screenCount(),
                passing.evidenceReferenceCount(), passing.openKnownUnknownCount()));

        Path transitions = contracts.resolve("transition_graph.json");
        // Only the transition record has a "to" field, so this changes that one reference and
        // leaves its from, its featureId and the other files intact.
        Files.writeString(transitions, Files.readString(transitions).replace("\"to\":\"home\"", "\"to\":\"gone\""));
        ObservableBehaviorContractValidator.Result broken = new ObservableBehaviorContractValidator().validate(contracts, appRoot);
        assertFalse(broken.passes());
        // The whole error list is compared, so any extra error caused by the edit would fail too.
        assertEquals(List.of("unknown screen reference: gone"), broken.errors());
    }
}
