package net.beltaza.shop;

import org.junit.jupiter.api.Test;

/** Job 1: the plugin starts with its default files. */
class StartTest extends ServerTest {

    @Test
    void startsWithTheDefaultsAndNoWarning() {
        start();
        assertHas(server.log(), "Shop ready: 5 categories, 6 goods.");
        assertHasNot(server.log(), "WARNING");
        assertHasNot(server.log(), "SEVERE");
    }
}
