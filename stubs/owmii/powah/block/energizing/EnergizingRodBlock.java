// Stand-in for Powah's EnergizingRodBlock: a rod of some tier feeding an energizing orb.
package owmii.powah.block.energizing;

import owmii.powah.Powah;
import owmii.powah.block.Tier;
import owmii.powah.config.EnergizingRodConfig;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Block keeping its Tier; getConfig reads the shared energizing-rod config.
 */
public class EnergizingRodBlock extends Block {
    private final Tier variant;

    public EnergizingRodBlock(BlockBehaviour.Properties properties, Tier variant) {
        super(properties);
        this.variant = variant;
    }

    public Tier getVariant() {
        return variant;
    }

    public EnergizingRodConfig getConfig() {
        return Powah.config().energizingRods;
    }
}
