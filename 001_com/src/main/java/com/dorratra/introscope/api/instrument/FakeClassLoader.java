/*
 * Class loader with the bootstrap loader as parent and no lookup of its own.
 */
package com.dorratra.introscope.api.instrument;

final class FakeClassLoader extends ClassLoader
{
    FakeClassLoader() {
        super(null);
    }
}
