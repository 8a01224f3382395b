/*
 * A Mixin config plugin that, when loaded, checks whether Accelerated Rendering's text mixin
 * config resource exists and, if it does, registers one field remapper with the current Mixin
 * environment and the default one. The remapper handles only lookups of val$text and val$style on
 * two anonymous FormattedText classes. For those it reads the target class bytes with ASM, finds
 * the synthetic captured field that matches by type, and caches the result per owner. Every other
 * mapping call, and every other plugin hook, passes through unchanged or does nothing.
 */
package com.zendetor.compat.mixin;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;
import org.spongepowered.asm.mixin.extensibility.IRemapper;
import org.spongepowered.asm.service.MixinService;

public final class AcceleratedRenderingMixinPlugin implements IMixinConfigPlugin {

	/**
	 * Only the presence of this resource is tested; when it is absent, no remapper is installed.
	 */
	private static final String TEXT_CONFIG = "acceleratedrendering.feature.text.mixins.json";

	/**
	 * Set only after the remapper has been added, so a later onLoad skips registering it a second
	 * time; a missing config or an IOException leaves it false.
	 */
	private static boolean installed;

	@Override
	public void onLoad(final String mixinPackage) {
		if (installed) {
			return;
		}

		// The stream is opened only to test for null, and try-with-resources closes it at once.
		try (final InputStream config = MixinService.getService().getResourceAsStream(TEXT_CONFIG)) {
			if (config == null) {
				return;
			}
		} catch (final IOException exception) {
			MixinService.getService().getLogger("ae2mm/compat")
					.warn("Could not inspect Accelerated Rendering's text config", exception);
			return;
		}

		final CapturedTextRemapper remapper = new CapturedTextRemapper();
		final MixinEnvironment current = MixinEnvironment.getCurrentEnvironment();
		current.getRemappers().add(remapper);
		final MixinEnvironment defaults = MixinEnvironment.getDefaultEnvironment();
		// Guards against adding the same remapper twice when the current environment is the
		// default one.
		if (defaults != current) {
			defaults.getRemappers().add(remapper);
		}
		installed = true;
	}

	private static final class CapturedTextRemapper implements IRemapper {
		private static final String PLAIN = "net/minecraft/network/chat/FormattedText$2";
		private static final String STYLED = "net/minecraft/network/chat/FormattedText$3";
		private static final String STRING_DESC = "Ljava/lang/String;";
		private static final String STYLE_DESC = "Lnet/minecraft/network/chat/Style;";

		/**
		 * Keyed by owner class; computeIfAbsent reads each class at most once, and empty results
		 * from failures are cached too, so a failed owner is never read again.
		 */
		private final Map<String, Map<String, String>> fields = new ConcurrentHashMap<>();

		@Override
		public String mapFieldName(final String owner, final String name, final String desc) {
			// val$text is accepted on either owner, but val$style only on STYLED, since only that
			// class is searched for a style field.
			final boolean text = "val$text".equals(name) && STRING_DESC.equals(desc);
			final boolean style = "val$style".equals(name) && STYLE_DESC.equals(desc) && STYLED.equals(owner);
			if (!(PLAIN.equals(owner) || STYLED.equals(owner)) || !(text || style)) {
				return name;
			}

			// When no unique match was recorded, getOrDefault hands back the requested name
			// unchanged.
			return this.fields.computeIfAbsent(owner, this::readCapturedFields).getOrDefault(name, name);
		}

		private Map<String, String> readCapturedFields(final String owner) {
			try (final InputStream bytes = MixinService.getService().getResourceAsStream(owner + ".class")) {
				if (bytes == null) {
					MixinService.getService().getLogger("ae2mm/compat")
							.warn("Could not read captured text fields in {}", owner);
					return Map.of();
				}

				final ClassNode target = new ClassNode();
				// Only field declarations are needed, so method bodies, debug info and frames are
				// skipped.
				new ClassReader(bytes).accept(target,
						ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
				final HashMap<String, String> names = new HashMap<>();
				matchField(target, "val$text", STRING_DESC, names);
				if (STYLED.equals(owner)) {
					matchField(target, "val$style", STYLE_DESC, names);
				}
				return Map.copyOf(names);
			} catch (final IOException exception) {
				MixinService.getService().getLogger("ae2mm/compat")
						.warn("Could not resolve captured text fields in {}", owner, exception);
				return Map.of();
			}
		}

		private static void matchField(
				final ClassNode target,
				final String name,
				final String desc,
				final Map<String, String> names) {
			// If the expected name already exists with the right descriptor, nothing is recorded,
			// so the name maps to itself.
			if (target.fields.stream().anyMatch(field -> name.equals(field.name) && desc.equals(field.desc))) {
				return;
			}

			// Only a single non-static synthetic final captured field of the type is taken as a match.
			FieldNode match = null;
			for (final FieldNode field : target.fields) {
				// The mask keeps FINAL, SYNTHETIC and STATIC and requires exactly FINAL|SYNTHETIC;
				// for example, private final synthetic 0x1012 masks to 0x1010 and passes, while
				// adding STATIC (0x101A) masks to 0x1018 and fails.
				if (!desc.equals(field.desc) || !field.name.startsWith("val$")
						|| (field.access & (Opcodes.ACC_FINAL | Opcodes.ACC_SYNTHETIC | Opcodes.ACC_STATIC))
								!= (Opcodes.ACC_FINAL | Opcodes.ACC_SYNTHETIC)) {
					continue;
				}
				// A second candidate makes the match ambiguous, so the method returns without
				// recording any mapping.
				if (match != null) {
					return;
				}
				match = field;
			}
			if (match != null) {
				names.put(name, match.name);
				MixinService.getService().getLogger("ae2mm/compat")
						.info("Accelerated Rendering text compatibility: {}.{} -> {}", target.name, name, match.name);
			}
		}

		@Override
		public String mapMethodName(final String owner, final String name, final String desc) {
			return name;
		}

		@Override
		public String map(final String typeName) {
			return typeName;
		}

		@Override
		public String unmap(final String typeName) {
			return typeName;
		}

		@Override
		public String mapDesc(final String desc) {
			return desc;
		}

		@Override
		public String unmapDesc(final String desc) {
			return desc;
		}
	}

	@Override
	public String getRefMapperConfig() {
		return null;
	}

	@Override
	public boolean shouldApplyMixin(final String targetClassName, final String mixinClassName) {
		// Every mixin in the config is applied; this plugin only adjusts field-name resolution.
		return true;
	}

	@Override
	public void acceptTargets(final Set<String> myTargets, final Set<String> otherTargets) {
	}

	@Override
	public List<String> getMixins() {
		return null;
	}

	@Override
	public void preApply(
			final String targetClassName,
			final ClassNode targetClass,
			final String mixinClassName,
			final IMixinInfo mixinInfo) {
	}

	@Override
	public void postApply(
			final String targetClassName,
			final ClassNode targetClass,
			final String mixinClassName,
			final IMixinInfo mixinInfo) {
	}
}
