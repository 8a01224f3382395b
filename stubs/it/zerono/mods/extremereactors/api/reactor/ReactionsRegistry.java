// Stand-in for Extreme Reactors' ReactionsRegistry: the reaction of each fuel reactant.
package it.zerono.mods.extremereactors.api.reactor;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class ReactionsRegistry {
    private static final Map<Reactant, Reaction> REACTIONS = new ConcurrentHashMap<>();

    public static void register(Reaction reaction) {
        REACTIONS.put(reaction.fuel(), reaction);
    }

    public static Optional<Reaction> get(Reactant reactant) {
        return Optional.ofNullable(REACTIONS.get(reactant));
    }
}
