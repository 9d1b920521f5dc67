/*
 * Returns up to maximumAlternatives rectangular layouts that meet hard planning constraints.
 * RectangularProgramGenerator is asked for every permutation candidate, with a budget of the room
 * count's factorial times two. SpacePlanningConstraintEvaluator then filters those candidates in
 * generator order, stopping once the cap is reached. An infeasible generator result is returned
 * unchanged. If no candidate passes, the result has no candidates and one
 * PROGRAM_CONSTRAINTS_UNSATISFIED issue.
 */
package tw.renvofen.cleanroom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Wraps exhaustive program generation with deterministic hard planning constraints. */
public final class ConstrainedSpacePlanner {

    public RectangularProgramGenerator.Result generate(
            double widthMeters, double depthMeters, SpaceProgram program,
            SpacePlanningConstraints constraints, int maximumAlternatives) {
        // Alternatives are limited to the range 1 to 20.
        if (program == null || constraints == null || maximumAlternatives < 1 || maximumAlternatives > 20) {
            throw new IllegalArgumentException("program, constraints, and one to twenty alternatives are required");
        }
        // The budget is n!·2, e.g. 4 rooms → 24·2 = 48; factorial caps n at 7 (5040·2 = 10080),
        // and multiplyExact throws on int overflow.
        int geometricCandidates = Math.multiplyExact(factorial(program.requirements().size()), 2);
        RectangularProgramGenerator.Result generated = new RectangularProgramGenerator().generateAllPermutations(
                widthMeters, depthMeters, program, geometricCandidates);
        // Generator issues, such as an infeasible size, pass through without constraint checks.
        if (!generated.feasible()) {
            return generated;
        }
        SpacePlanningConstraintEvaluator evaluator = new SpacePlanningConstraintEvaluator();
        List<RectangularProgramGenerator.Candidate> accepted = new ArrayList<>();
        for (RectangularProgramGenerator.Candidate candidate : generated.candidates()) {
            if (evaluator.evaluate(candidate.plan(), widthMeters, depthMeters, constraints).feasible()) {
                accepted.add(candidate);
                // Stopping at the cap keeps the earliest passing candidates in generator order.
                if (accepted.size() == maximumAlternatives) {
                    break;
                }
            }
        }
        if (accepted.isEmpty()) {
            return new RectangularProgramGenerator.Result(Collections.emptyList(), List.of(new RectangularProgramGenerator.ProgramIssue(
                    "PROGRAM_CONSTRAINTS_UNSATISFIED",
                    "no generated layout satisfies every hard planning constraint")));
        }
        return new RectangularProgramGenerator.Result(accepted, Collections.emptyList());
    }

    /**
     * Values 0 and 1 return 1 because the loop never runs; values above 7 are rejected before any
     * multiplication.
     */
    private static int factorial(int value) {
        if (value > 7) {
            throw new IllegalArgumentException("hard-constraint enumeration supports at most seven rooms");
        }
        int result = 1;
        for (int i = 2; i <= value; i++) {
            result = Math.multiplyExact(result, i);
        }
        return result;
    }
}
