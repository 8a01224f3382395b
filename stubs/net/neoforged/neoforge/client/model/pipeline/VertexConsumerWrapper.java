// Stand-in for net.neoforged.neoforge.client.model.pipeline.VertexConsumerWrapper (skeleton: members are added from the mod's callers).
package net.neoforged.neoforge.client.model.pipeline;

public class VertexConsumerWrapper {
}
