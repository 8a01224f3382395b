// Stand-in for mezz.jei.api.registration.IRecipeTransferRegistration (skeleton: members are added from the mod's callers).
package mezz.jei.api.registration;

public class IRecipeTransferRegistration {
}
