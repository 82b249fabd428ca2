/*
 * Static 16-float buffers shared in the package; track writes rotation_matrix and getPose reads
 * it.
 */
package com.cydarix.armediametasdk.tracking;

public class ARMediaLocomotionUtilities 
{
    protected static float[] rotation_matrix = new float[16];
    protected static float[] translation = new float[16];
    
    float[] mat4f_t = new float[16]; 
    float[] vec4f_t = new float[4];
}
