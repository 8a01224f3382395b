// Stand-in for AE2's IActionSource: who performs a storage or crafting action (a player, a machine, or nobody).
package appeng.api.networking.security;

import java.util.Optional;

import net.minecraft.world.entity.player.Player;

public interface IActionSource {
    Optional<Player> player();

    Optional<IActionHost> machine();

    static IActionSource empty() {
        return new Source(null, null);
    }

    static IActionSource ofPlayer(Player player) {
        return new Source(player, null);
    }

    static IActionSource ofPlayer(Player player, IActionHost via) {
        return new Source(player, via);
    }

    static IActionSource ofMachine(IActionHost machine) {
        return new Source(null, machine);
    }

    record Source(Player playerOrNull, IActionHost machineOrNull) implements IActionSource {
        @Override
        public Optional<Player> player() {
            return Optional.ofNullable(playerOrNull);
        }

        @Override
        public Optional<IActionHost> machine() {
            return Optional.ofNullable(machineOrNull);
        }
    }
}
