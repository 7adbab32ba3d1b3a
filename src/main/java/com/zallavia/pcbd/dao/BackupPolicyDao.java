/*
 * Method-less contract; BackupPolicyDaoImpl implements it with only a MongoTemplate setter.
 */
package com.zallavia.pcbd.dao;

public interface BackupPolicyDao {

}
