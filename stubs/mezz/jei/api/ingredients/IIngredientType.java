// Stand-in for JEI's IIngredientType: names a kind of ingredient by its Java class.
package mezz.jei.api.ingredients;

public interface IIngredientType<T> {
    String getUid();

    Class<? extends T> getIngredientClass();

    /** Stand-in-only factory used by the types declared here and by other mods' JEI stand-ins. */
    static <T> IIngredientType<T> of(String uid, Class<? extends T> ingredientClass) {
        return new IIngredientType<>() {
            @Override
            public String getUid() {
                return uid;
            }

            @Override
            public Class<? extends T> getIngredientClass() {
                return ingredientClass;
            }

            @Override
            public String toString() {
                return "IngredientType[" + uid + "]";
            }
        };
    }
}
