// Stand-in for Extreme Reactors' IMapping: turns an amount of a source into an amount of a product.
package it.zerono.mods.extremereactors.api;

public interface IMapping<S, P> {
    S getSource();

    P getProduct();

    int getSourceAmount();

    int getProductAmount();
}
