// Stand-in for Extreme Reactors' reactant mappings: sourceAmount of a source is productAmount of a product.
package it.zerono.mods.extremereactors.api.reactor;

import it.zerono.mods.extremereactors.api.IMapping;

public record ReactantMapping<S, P>(S source, int sourceAmount, P product, int productAmount) implements IMapping<S, P> {
    @Override
    public S getSource() {
        return source;
    }

    @Override
    public P getProduct() {
        return product;
    }

    @Override
    public int getSourceAmount() {
        return sourceAmount;
    }

    @Override
    public int getProductAmount() {
        return productAmount;
    }
}
