package com.jf123689.jifen.ui

import kotlinx.coroutines.flow.FlowCollector

// Asks the view model for more entries whenever the list reports it is near the bottom.
internal fun logNearBottomCollector(vm: OperatorViewModel): FlowCollector<Boolean> =
    FlowCollector { nearBottom ->
        if (nearBottom) {
            // False emissions are ignored. Every true emission triggers another request.
            vm.logNearBottom()
        }
    }
