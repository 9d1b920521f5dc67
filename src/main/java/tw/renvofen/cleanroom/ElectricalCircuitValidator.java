/*
 * Checks a list of circuits for capacity and system-consistency problems and gathers every finding
 * instead of stopping at the first one. Each circuit's summed load is compared with both its
 * configured maximum and its conductor rating. Each load's system is also compared with the
 * circuit's system, so one circuit can yield several issues. A null list or a null entry is
 * rejected, while the records enforce their own field rules when they are built.
 */
package tw.renvofen.cleanroom;

import java.util.ArrayList;
import java.util.List;

public final class ElectricalCircuitValidator {
  public Result validate(List<Circuit> circuits) {
    if (circuits == null) throw new IllegalArgumentException("circuits are required");
    List<Issue> issues = new ArrayList<>();
    for (Circuit circuit : circuits) {
      if (circuit == null) throw new IllegalArgumentException("circuits cannot contain null");
      // The comparison is strictly greater-than, so a total equal to the limit passes: loads of
      // 1000 W and 800 W on an 1800 W circuit raise nothing, but 1801 W would.
      if (circuit.totalWatts() > circuit.maximumWatts()) {
        issues.add(new Issue("CIRCUIT_OVERLOAD", circuit.id(), "declared loads exceed configured circuit capacity"));
      }
      // This check is independent of the one above, so one overloaded circuit can report both
      // codes.
      if (circuit.totalWatts() > circuit.conductorRatedWatts()) {
        issues.add(new Issue("CIRCUIT_CONDUCTOR_OVERLOAD", circuit.id(), "declared loads exceed configured conductor capacity"));
      }
      // Adds one issue per mismatched load, and each issue names that load's id.
      for (Load load : circuit.loads()) {
        if (load.system() != circuit.system()) {
          issues.add(new Issue("CIRCUIT_SYSTEM_MISMATCH", circuit.id(), "load " + load.id() + " belongs to another electrical system"));
        }
      }
    }
    return new Result(issues);
  }

  public enum SystemType { POWER, LOW_VOLTAGE }

  public record Result(List<Issue> issues) {
    /**
     * Makes the issue list immutable; passes is true only when no issue was raised.
     */
    public Result { issues = List.copyOf(issues); }
    public boolean passes() { return issues.isEmpty(); }
  }

  public record Issue(String code, String circuitId, String detail) {}

  public record Circuit(String id, SystemType system, double maximumWatts, double conductorRatedWatts,
                        List<Load> loads) {
    /**
     * Both capacities must be finite and strictly positive, and the loads are copied into an
     * immutable list.
     */
    public Circuit {
      if (id == null || id.isBlank() || system == null || !Double.isFinite(maximumWatts)
          || !Double.isFinite(conductorRatedWatts) || maximumWatts <= 0 || conductorRatedWatts <= 0 || loads == null) {
        throw new IllegalArgumentException("circuit needs identity, system, positive capacities, and loads");
      }
      loads = List.copyOf(loads);
      if (loads.stream().anyMatch(load -> load == null)) {
        throw new IllegalArgumentException("circuit loads cannot contain null");
      }
    }

    /**
     * Recomputed on every call; an empty load list sums to 0 and so never triggers either overload
     * check.
     */
    public double totalWatts() {
      return loads.stream().mapToDouble(Load::watts).sum();
    }
  }

  public record Load(String id, double watts, SystemType system) {
    public Load {
      // Zero watts is allowed, while negative, NaN or infinite values are rejected.
      if (id == null || id.isBlank() || !Double.isFinite(watts) || watts < 0 || system == null) {
        throw new IllegalArgumentException("electrical load needs id, non-negative watts, and system");
      }
    }
  }
}
