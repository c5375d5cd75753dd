/*
 * Declares an empty class with no fields, methods or superclass beyond Object.
 */
package com.selmeria.shmarathon;

public class PointsApplyRegulationActivity {

}
