package app.screens

import androidx.compose.runtime.Composable
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavHostController
import app.ride.Content
import app.ride.RideDetailViewModel

/**
 * One saved ride (route "ride_detail/{rideId}"): app.ride's detail content (its track on the map and
 * its card), with the view model Hilt builds for the destination.
 */
@Composable
fun RideDetailScreen(
    navController: NavHostController,
    viewModel: RideDetailViewModel = hiltViewModel(),
) = Content(navController, viewModel)
