// Stand-in for Mekanism's ISecurityObject: a block (entity) with an owner and a security mode.
package mekanism.api.security;

import java.util.UUID;

public interface ISecurityObject {
    UUID getOwnerUUID();

    SecurityMode getSecurityMode();
}
