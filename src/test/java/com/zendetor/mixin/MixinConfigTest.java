/*
 * Checks the mod's mixin setup by reading resources and class files rather than applying mixins.
 * ae2mm.mixins.json must name this package and a plugin implementing IMixinConfigPlugin. Every
 * listed class must exist and carry @Mixin, and each top-level class compiled into the package
 * must be listed exactly once. For each listed mixin not marked @Pseudo, ASM reads its targets and
 * checks that every @Shadow field and method, @Accessor field, @Invoker method and injector method
 * selector is present in some target. A last test finds the config named in
 * META-INF/neoforge.mods.toml.
 */
package com.zendetor.mixin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The mixin config joins every class of this package, the mod metadata names the config, and what
 * each mixin targets is in the build.
 */
class MixinConfigTest {
    /**
     * Config entries are class names relative to this package; prefixing them gives the fully
     * qualified names.
     */
    private static final String PACKAGE = "com.zendetor.mixin";
    private static final ClassLoader LOADER = MixinConfigTest.class.getClassLoader();

    private static JsonObject config() throws IOException {
        // A missing resource fails the assertion rather than a NullPointerException in the reader,
        // and try-with-resources closes the stream after parsing.
        try (InputStream in = LOADER.getResourceAsStream("ae2mm.mixins.json")) {
            assertNotNull(in, "ae2mm.mixins.json is on the classpath");
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** The common and client lists together, duplicates kept. */
    private static List<String> listed(JsonObject config) {
        List<String> names = new ArrayList<>();
        // "mixins" holds the common entries and "client" the client-only ones; a side without an
        // array is skipped, so a config with no client list passes.
        for (String side : List.of("mixins", "client")) {
            if (config.has(side)) for (JsonElement name : config.getAsJsonArray(side)) names.add(name.getAsString());
        }
        return names;
    }

    /** @Mixin is kept only in the class file (not at run time), so the bytes are read. */
    private static boolean annotatedMixin(String className) throws IOException {
        try (InputStream in = LOADER.getResourceAsStream(className.replace('.', '/') + ".class")) {
            assertNotNull(in, className + " is compiled");
            // A one-element array lets the anonymous visitor set the result, because captured
            // locals must be effectively final.
            boolean[] found = {false};
            new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                    if (descriptor.equals("Lorg/spongepowered/asm/mixin/Mixin;")) found[0] = true;
                    // Returning null skips the annotation's values, since only its descriptor is
                    // needed.
                    return null;
                }
            }, ClassReader.SKIP_CODE);
            return found[0];
        }
    }

    @Test
    void listedClassesExistAndAreMixins() throws Exception {
        JsonObject config = config();
        assertEquals(PACKAGE, config.get("package").getAsString());
        assertTrue(IMixinConfigPlugin.class.isAssignableFrom(Class.forName(config.get("plugin").getAsString(), false, LOADER)));
        for (String name : listed(config)) {
            // Loading with initialize false fails with ClassNotFoundException for a listed name
            // that was not compiled, without running any static initializer.
            Class.forName(PACKAGE + "." + name, false, LOADER);
            assertTrue(annotatedMixin(PACKAGE + "." + name), name + " is annotated @Mixin");
        }
    }

    private static ClassNode classNode(String internalName) throws IOException {
        try (InputStream in = LOADER.getResourceAsStream(internalName + ".class")) {
            assertNotNull(in, internalName + " is in the build");
            ClassNode node = new ClassNode();
            // ClassNode collects fields, methods and their annotations; SKIP_CODE leaves method
            // bodies out, as they are never inspected.
            new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
            return node;
        }
    }

    /** Mixin's annotations are kept only in the class file, so both lists are read. */
    private static List<AnnotationNode> annotations(List<AnnotationNode> visible, List<AnnotationNode> invisible) {
        List<AnnotationNode> all = new ArrayList<>();
        // ASM leaves these lists null when a class or member has no annotations of that kind.
        if (visible != null) all.addAll(visible);
        if (invisible != null) all.addAll(invisible);
        return all;
    }

    /** The annotation's value for the name as a list (a single value becomes a list of one); empty when absent. */
    private static List<Object> values(AnnotationNode annotation, String name) {
        if (annotation.values != null) {
            // ASM stores annotation values as one flat list alternating name and value, so names
            // sit at even indexes with their values right after; @Mixin(targets = "a.B") gives
            // ["targets", "a.B"].
            for (int i = 0; i < annotation.values.size(); i += 2) {
                if (annotation.values.get(i).equals(name)) {
                    Object value = annotation.values.get(i + 1);
                    // Array attributes arrive as a List and are copied, while a single value is
                    // wrapped, so callers can always iterate.
                    return value instanceof List<?> list ? new ArrayList<>(list) : List.of(value);
                }
            }
        }
        return List.of();
    }

    private static boolean hasMethod(ClassNode target, String selector) {
        // A selector matches a bare name such as "tick" or a name plus descriptor such as
        // "tick()V"; a bare name matches any overload.
        return target.methods.stream().anyMatch(method -> selector.equals(method.name) || selector.equals(method.name + method.desc));
    }

    private static boolean hasField(ClassNode target, String name) {
        return target.fields.stream().anyMatch(field -> field.name.equals(name));
    }

    @Test
    void everyMixinTargetAndTargetedMemberIsInTheBuild() throws Exception {
        for (String name : listed(config())) {
            ClassNode mixin = classNode((PACKAGE + "." + name).replace('.', '/'));
            List<AnnotationNode> classAnnotations = annotations(mixin.visibleAnnotations, mixin.invisibleAnnotations);
            // A @Pseudo mixin targets a class that may be missing, so it is not looked for.
            if (classAnnotations.stream().anyMatch(a -> a.desc.equals("Lorg/spongepowered/asm/mixin/Pseudo;"))) continue;
            // orElseThrow fails with an exception for a listed class that carries no @Mixin.
            AnnotationNode annotation = classAnnotations.stream()
                    .filter(a -> a.desc.equals("Lorg/spongepowered/asm/mixin/Mixin;")).findFirst().orElseThrow();
            List<String> targets = new ArrayList<>();
            // Class targets come as ASM Types, while string targets are dotted names turned into
            // internal names with slashes.
            for (Object value : values(annotation, "value")) targets.add(((Type) value).getInternalName());
            for (Object value : values(annotation, "targets")) targets.add(((String) value).replace('.', '/'));
            // A mixin naming no target in either attribute fails here.
            assertFalse(targets.isEmpty(), name + " names a target");
            for (String targetName : targets) {
                // Each target must itself be in the build; classNode's assertion fails otherwise.
                ClassNode target = classNode(targetName);
                String where = name + " -> " + targetName;
                for (FieldNode field : mixin.fields) {
                    for (AnnotationNode a : annotations(field.visibleAnnotations, field.invisibleAnnotations)) {
                        if (a.desc.equals("Lorg/spongepowered/asm/mixin/Shadow;")) {
                            // Shadow fields are matched by name alone, whatever their type.
                            assertTrue(hasField(target, field.name), where + " has field " + field.name);
                        }
                    }
                }
                for (MethodNode method : mixin.methods) {
                    for (AnnotationNode a : annotations(method.visibleAnnotations, method.invisibleAnnotations)) {
                        switch (a.desc) {
                            case "Lorg/spongepowered/asm/mixin/Shadow;" ->
                                    assertTrue(hasMethod(target, method.name + method.desc), where + " has method " + method.name + method.desc);
                            case "Lorg/spongepowered/asm/mixin/gen/Accessor;" -> {
                                // The accessor's field name is taken from the first entry of the
                                // annotation's value.
                                String field = (String) values(a, "value").getFirst();
                                assertTrue(hasField(target, field), where + " has field " + field);
                            }
                            case "Lorg/spongepowered/asm/mixin/gen/Invoker;" -> {
                                String invoked = (String) values(a, "value").getFirst();
                                assertTrue(hasMethod(target, invoked), where + " has method " + invoked);
                            }
                            // Any other annotation without a method attribute passes, because
                            // values returns an empty list.
                            default -> {
                                // Injectors (@Inject, @Redirect, @ModifyArg, @WrapOperation, @WrapMethod, ...)
                                // name the methods they go into.
                                for (Object selector : values(a, "method")) {
                                    assertTrue(hasMethod(target, (String) selector), where + " has method " + selector);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Test
    void everyClassOfThePackageIsListedOnce() throws Exception {
        List<String> listed = listed(config());
        // Equal sizes of the list and its set mean no name repeats within or across the two sides.
        assertEquals(listed.size(), new HashSet<>(listed).size(), "no class is listed twice: " + listed);
        // The package is read where the mod's classes were compiled (this test sits in the same
        // package, in another directory).
        Class<?> first = Class.forName(PACKAGE + "." + listed.get(0), false, LOADER);
        Path dir = Path.of(first.getProtectionDomain().getCodeSource().getLocation().toURI())
                .resolve(PACKAGE.replace('.', '/'));
        Set<String> compiled = new HashSet<>();
        try (Stream<Path> files = Files.list(dir)) {
            // Names containing $ are nested or anonymous classes and are left out; the rest lose
            // their .class suffix so they compare with the config entries.
            files.map(file -> file.getFileName().toString())
                    .filter(file -> file.endsWith(".class") && !file.contains("$"))
                    .forEach(file -> compiled.add(file.substring(0, file.length() - ".class".length())));
        }
        // Set equality fails both for a compiled class missing from the config and for a listed
        // name with no class file directly in the package.
        assertEquals(compiled, new HashSet<>(listed));
    }

    @Test
    void modsTomlNamesTheConfig() throws IOException {
        try (InputStream in = LOADER.getResourceAsStream("META-INF/neoforge.mods.toml")) {
            assertNotNull(in, "META-INF/neoforge.mods.toml is on the classpath");
            String toml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // Only the first [[mixins]] entry in the file is checked.
            int mixins = toml.indexOf("[[mixins]]");
            assertTrue(mixins >= 0, "the toml has a [[mixins]] entry");
            // (?s) lets .* span the rest of the file, and the config line must follow the header
            // with only whitespace between.
            assertTrue(toml.substring(mixins).matches("(?s)\\[\\[mixins]]\\s*config\\s*=\\s*\"ae2mm\\.mixins\\.json\".*"),
                    "the [[mixins]] entry names ae2mm.mixins.json");
            // The toml must also declare modId = "ae2mm" somewhere.
            assertTrue(toml.contains("modId = \"ae2mm\""));
        }
    }
}
