// Stand-in for JEI's plugin loading: finds @JeiPlugin classes and runs their hooks in JEI's order.
// All plugins share one set of registrations, then get a runtime. An exception thrown by one plugin
// hook is kept in getErrors() and the other plugins go on.
package mezz.jei.library.load;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.function.Consumer;
import java.util.jar.JarEntry;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.registration.IRecipeTransferRegistration;
import mezz.jei.api.runtime.IJeiRuntime;

public final class PluginLoader {
    /** One hook of one plugin that threw. */
    public record PluginError(IModPlugin plugin, String hook, Throwable error) {
    }

    private final List<IModPlugin> plugins;
    private final IJeiHelpers helpers = new IJeiHelpers();
    private final IRecipeCategoryRegistration categories = new IRecipeCategoryRegistration(helpers);
    private final IRecipeRegistration recipes = new IRecipeRegistration();
    private final IRecipeTransferRegistration transfers = new IRecipeTransferRegistration();
    private final IRecipeCatalystRegistration catalysts = new IRecipeCatalystRegistration();
    private final IGuiHandlerRegistration guiHandlers = new IGuiHandlerRegistration();
    private final List<PluginError> errors = new ArrayList<>();
    private IJeiRuntime runtime;

    public PluginLoader(List<IModPlugin> plugins) {
        this.plugins = List.copyOf(plugins);
    }

    /** Creates every class annotated with @JeiPlugin under the package (directories and jars on the loader). */
    public static List<IModPlugin> discover(ClassLoader loader, String packageName) {
        // Finds plugins only by listing the class files of one package on the class loader, in
        // directories and jars. JEI on NeoForge gets its @JeiPlugin classes from the mod loader's
        // annotation scan data instead, so plugins outside this package are never found here.
        List<IModPlugin> found = new ArrayList<>();
        for (String name : classNames(loader, packageName)) {
            try {
                Class<?> type = Class.forName(name, false, loader);
                if (type.isAnnotationPresent(JeiPlugin.class) && IModPlugin.class.isAssignableFrom(type))
                    found.add((IModPlugin) type.getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException | LinkageError e) {
                throw new IllegalStateException("Cannot create JEI plugin " + name, e);
            }
        }
        return found;
    }

    private static List<String> classNames(ClassLoader loader, String packageName) {
        String path = packageName.replace('.', '/');
        List<String> names = new ArrayList<>();
        try {
            Enumeration<URL> roots = loader.getResources(path);
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if (root.getProtocol().equals("file")) {
                    File[] files = new File(root.toURI()).listFiles();
                    if (files == null) continue;
                    for (File file : files) {
                        String fileName = file.getName();
                        if (fileName.endsWith(".class"))
                            names.add(packageName + "." + fileName.substring(0, fileName.length() - 6));
                    }
                } else if (root.getProtocol().equals("jar")) {
                    var jar = ((JarURLConnection) root.openConnection()).getJarFile();
                    for (JarEntry entry : Collections.list(jar.entries())) {
                        String entryName = entry.getName();
                        if (entryName.startsWith(path + "/") && entryName.endsWith(".class")
                                && entryName.indexOf('/', path.length() + 1) < 0)
                            names.add(entryName.substring(0, entryName.length() - 6).replace('/', '.'));
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (java.net.URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        names.sort(null);
        return names;
    }

    /** Runs the registration hooks, then onRuntimeAvailable with a new runtime. */
    public PluginLoader load() {
        // Only these five registration hooks run before the runtime is made. JEI also calls
        // others, such as registerItemSubtypes, registerIngredients and registerAdvanced, so
        // whatever a plugin does in those is never run by this loader.
        each("registerCategories", plugin -> plugin.registerCategories(categories));
        each("registerRecipes", plugin -> plugin.registerRecipes(recipes));
        each("registerRecipeTransferHandlers", plugin -> plugin.registerRecipeTransferHandlers(transfers));
        each("registerRecipeCatalysts", plugin -> plugin.registerRecipeCatalysts(catalysts));
        each("registerGuiHandlers", plugin -> plugin.registerGuiHandlers(guiHandlers));
        runtime = new IJeiRuntime(helpers, transfers);
        each("onRuntimeAvailable", plugin -> plugin.onRuntimeAvailable(runtime));
        return this;
    }

    /** Tells every plugin the runtime is gone (as on leaving a world). */
    public void unload() {
        each("onRuntimeUnavailable", IModPlugin::onRuntimeUnavailable);
        runtime = null;
    }

    private void each(String hook, Consumer<IModPlugin> call) {
        for (IModPlugin plugin : plugins) {
            try {
                call.accept(plugin);
            } catch (RuntimeException | LinkageError e) {
                errors.add(new PluginError(plugin, hook, e));
            }
        }
    }

    public List<IModPlugin> getPlugins() {
        return plugins;
    }

    public IJeiHelpers getJeiHelpers() {
        return helpers;
    }

    public IRecipeCategoryRegistration getCategories() {
        return categories;
    }

    public IRecipeRegistration getRecipes() {
        return recipes;
    }

    public IRecipeTransferRegistration getTransfers() {
        return transfers;
    }

    public IRecipeCatalystRegistration getCatalysts() {
        return catalysts;
    }

    public IGuiHandlerRegistration getGuiHandlers() {
        return guiHandlers;
    }

    public IJeiRuntime getRuntime() {
        return runtime;
    }

    public List<PluginError> getErrors() {
        return List.copyOf(errors);
    }
}
