// Stand-in for mezz.jei.api.registration.IGuiHandlerRegistration (skeleton: members are added from the mod's callers).
package mezz.jei.api.registration;

public class IGuiHandlerRegistration {
}
