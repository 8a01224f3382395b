// Stand-in for AE2's ICrankable: a machine a crank can turn to give it power.
package appeng.api.implementations.blockentities;

public interface ICrankable {
    boolean canTurn();

    void applyTurn();
}
