/*
 * Tracks the verdict for one targeted block on the side that sends queries. observe decides when
 * to send a Query, accept takes in a matching Reply, and blocks and needsVerdict read the cached
 * verdict. A change of target or of the enabled flag clears the cache and bumps sequence, so late
 * replies to an older query are rejected.
 */
package com.zendetor.protection;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

public final class ProtectionPreview {
	private boolean enabled;
	private Target target;
	/**
	 * A null value means no verdict has been received for the current target.
	 */
	private Boolean denied;
	private boolean waiting;
	private int sequence;
	/**
	 * Long.MIN_VALUE marks that no query has been sent or no answer received.
	 */
	private long queriedAt = Long.MIN_VALUE;
	private long answeredAt = Long.MIN_VALUE;

	public boolean enabled() {
		return enabled;
	}

	public void enabled(boolean value) {
		if (enabled != value) {
			enabled = value;
			clearTarget();
		}
	}

	public void clearTarget() {
		target = null;
		denied = null;
		waiting = false;
		// Bumping sequence invalidates any reply in flight, because accept needs an exact sequence
		// match.
		sequence++;
		queriedAt = Long.MIN_VALUE;
		answeredAt = Long.MIN_VALUE;
	}

	public void reset() {
		enabled = false;
		clearTarget();
	}

	public ProtectionNetwork.Query observe(Target next, long tick) {
		if (!Objects.equals(target, next)) {
			clearTarget();
			target = next;
		}
		if (!enabled || target == null)
			return null;
		// Re-query after 5 ticks once answered, or after 20 ticks while still waiting
		if (queriedAt != Long.MIN_VALUE && tick - queriedAt < (waiting ? 20 : 5))
			return null;
		waiting = true;
		queriedAt = tick;
		return new ProtectionNetwork.Query(++sequence, target.dimension, target.pos);
	}

	public boolean accept(ProtectionNetwork.Reply reply, long tick) {
		if (!waiting || reply.sequence() != sequence || target == null
				|| !target.dimension.equals(reply.dimension()) || !target.pos.equals(reply.pos()))
			return false;
		waiting = false;
		denied = reply.denied();
		answeredAt = tick;
		// If the server reports protection off, this turns it off locally and clears the target.
		if (!reply.enabled())
			enabled(false);
		return true;
	}

	public boolean blocks(Target current, long tick) {
		// For a target other than the cached one, the result is simply whether protection is
		// enabled.
		if (!enabled || !Objects.equals(target, current))
			return enabled;
		// Blocks while the verdict is unknown, denied, or more than 20 ticks old. For example, an
		// allow answered at tick 100 stops applying at tick 121.
		return denied == null || denied || tick - answeredAt > 20;
	}

	public boolean needsVerdict(long tick) {
		// A verdict is needed when there is none, or when an allow is older than 20 ticks. A
		// cached denial never expires here.
		return denied == null || !denied && tick - answeredAt > 20;
	}

	public record Target(ResourceLocation dimension, BlockPos pos) {
	}
}
