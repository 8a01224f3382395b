// Stand-in for mezz.jei.api.registration.IRecipeRegistration (skeleton: members are added from the mod's callers).
package mezz.jei.api.registration;

public class IRecipeRegistration {
}
