/*
 * Configures the library's application class with a key and debug logging.
 */
package com.valdaro.example

import com.valdaro.ext.AFApp
import com.valdaro.ext.Conf

class ExampleApp : AFApp() {
    override val conf = Conf(afKey = "example-dev-key", debug = true)
}
