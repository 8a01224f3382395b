// Stand-in for appeng.client.render.tesr.InscriberTESR (skeleton: members are added from the mod's callers).
package appeng.client.render.tesr;

public class InscriberTESR {
}
