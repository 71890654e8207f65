package app.ride5

/** The dashboard's view model, under the name its collectors use. */
typealias DashboardViewModel = RideDashboardViewModel
