// Stand-in for mezz.jei.api.registration.IRecipeCategoryRegistration (skeleton: members are added from the mod's callers).
package mezz.jei.api.registration;

public class IRecipeCategoryRegistration {
}
