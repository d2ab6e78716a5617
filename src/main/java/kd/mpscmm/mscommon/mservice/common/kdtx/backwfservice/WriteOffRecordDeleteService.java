/*
 * Reverses write-off records as one step of a distributed-transaction service. doExecute loads the
 * records named in a BackWfParam and runs the unwrite-off plugin hook. It then either deletes the
 * records in a new transaction or, when the charge-off flag is set, saves negated copies linked to
 * the originals and marks the originals as written off. For main/assist templates, charge-off also
 * calls red/blue verification and a cost-accounting plugin service through ECServiceHelper unless
 * the cost type is ca_scm. On success, sequence locks carried on the parameter are released and
 * the task is marked successful; any exception marks the task failed and is rethrown.
 */
package kd.mpscmm.mscommon.mservice.common.kdtx.backwfservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;
import kd.bos.kdtx.common.idemponent.service.IdempotentService;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.BackWfParam;
import kd.mpscmm.mscommon.writeoff.business.engine.core.factory.UnWfPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteoffTemplateTypeEnum;
import kd.mpscmm.mscommon.writeoff.common.helper.CommonHelper;
import kd.mpscmm.mscommon.writeoff.common.helper.ECServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.helper.UnWriteOffTaskHelper;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteOffRecordHelper;
import kd.mpscmm.mscommon.writeoff.common.lock.MutexLockUtils;
import kd.mpscmm.mscommon.writeoff.common.util.BotpLinkHelper;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.common.util.DefaultEcServiceIdempotentProperties;
import kd.mpscmm.mscommon.writeoff.common.util.DynamicObjectUtil;
import kd.mpscmm.mscommon.writeoff.common.util.WfConnectUtil;
import kd.mpscmm.mscommon.writeoff.lang.EngineLang;

import org.apache.commons.collections.CollectionUtils;

public class WriteOffRecordDeleteService extends BaseECService implements IdempotentService {
    private static final Log logger = LogFactory.getLog(WriteOffRecordDeleteService.class);
    private static final String AP_FINAPBILL = "ap_finapbill";
    private static final String AR_REVCFMBILL = "ar_revcfmbill";
    private static final String CA_CAL_SERVICE = "caCalService";
    private static final String CA_SCM = "ca_scm";

    /**
     * The trace span is closed whether or not the work throws, and an error raised while closing
     * it is attached to the original error as suppressed instead of replacing it. The outer catch
     * records the failure against the task id and rethrows, so success is recorded only after both
     * the record work and the lock release complete. Always returns null.
     */
    protected DtxResponse doExecute(Object param, Object extra) throws Exception {
        BackWfParam backWfParam = (BackWfParam)param;
        Long taskId = backWfParam.getTaskId();

        try {
            TraceSpan span = Tracer.create("WriteOffRecordDeleteService", "doExecute");
            Throwable error = null;

            try {
                this.doWfRecordDeleteService(backWfParam);
                // Reached only when the record work did not throw, so a failed reversal leaves
                // these locks held.
                this.deleteWfRecordSeqLock(backWfParam.getWfRecordSeqLocks());
                UnWriteOffTaskHelper.updateSuccessTaskInfo(taskId);
            } catch (Throwable e) {
                error = e;
                throw e;
            } finally {
                if (span != null) {
                    if (error != null) {
                        try {
                            span.close();
                        } catch (Throwable closeError) {
                            error.addSuppressed(closeError);
                        }
                    } else {
                        span.close();
                    }
                }

            }

            return null;
        } catch (Exception e) {
            UnWriteOffTaskHelper.updateFailTaskInfo(taskId, e);
            throw e;
        }
    }

    /**
     * A null or empty set is a no-op, so callers need not check before passing the parameter's
     * locks.
     */
    private void deleteWfRecordSeqLock(Set<String> wfRecordSeqLocks) {
        if (!CollectionUtils.isEmpty(wfRecordSeqLocks)) {
            MutexLockUtils.releaseLock(wfRecordSeqLocks);
        }
    }

    private void doWfRecordDeleteService(BackWfParam ecParam) {
        logger.info("进入方法WriteOffRecordDeleteService");
        CommonHelper.setUserId();
        String billType = ecParam.getBillNumber();
        logger.info("WriteOffRecordDeleteService反核销删除核销记录:{},是否冲销:{}", billType, ecParam.getChargeOff());
        // If no record loads, the whole branch below is skipped and nothing is deleted, copied or
        // reported to plugins.
        List<DynamicObject> recordList = this.getRecords(billType, ecParam.getRecordIds());
        if (CollectionUtils.isNotEmpty(recordList)) {
            // Primary keys are cast to Long, and collecting into a set drops duplicate ids before
            // the delete or the verification call.
            Set<Long> ids = recordList.stream().map(n -> (Long) n.getPkValue()).collect(Collectors.toSet());
            logger.info("反核销删除核销记录成功，单据类型:" + billType + "，单据id：" + ids);
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(billType);
            // Charge-off keeps the records and creates reversing copies; otherwise the records are deleted
            if (ecParam.getChargeOff() != null && ecParam.getChargeOff()) {
                // The plugin sees the originals with isCa TRUE before any reversing copy is
                // created or any flag is changed.
                this.doBackPlugin(ecParam.getTypeId(), recordList, Boolean.TRUE);
                WriteoffTemplateTypeEnum wfTemplateType = WriteOffRecordHelper.getWfTemplateTypeByChildEntity(billType);
                if (WriteoffTemplateTypeEnum.TEMPLATE_MAIN_ASSIST == wfTemplateType) {
                    this.mainAssRecordCaDeal(ecParam, recordList, ids, wfTemplateType);
                } else if (WriteoffTemplateTypeEnum.TEMPLATE_UP_DOWN == wfTemplateType || WriteoffTemplateTypeEnum.TEMPLATE_LEFT_RIGHT == wfTemplateType) {
                    this.udAndLrCaDeal(recordList, wfTemplateType);
                }
            } else {
                this.doBackPlugin(ecParam.getTypeId(), recordList, Boolean.FALSE);
                // requiresNew gives the delete its own transaction, which is marked for rollback
                // if the delete throws and closed in every case.
                TXHandle tx = TX.requiresNew();
                Throwable error = null;

                try {
                    DeleteServiceHelper.delete(dataEntityType, ids.toArray());
                } catch (Throwable e) {
                    error = e;
                    tx.markRollback();
                    throw e;
                } finally {
                    if (tx != null) {
                        if (error != null) {
                            try {
                                tx.close();
                            } catch (Throwable closeError) {
                                error.addSuppressed(closeError);
                            }
                        } else {
                            tx.close();
                        }
                    }

                }
            }

            logger.info("反核销删除核销记录成功");
        }

    }

    /**
     * Each record first gets its negated copy saved, then has its head flag hadwrittenoff set. The
     * originals are then written back in a single batch update.
     */
    private void udAndLrCaDeal(List<DynamicObject> recordList, WriteoffTemplateTypeEnum wfTemplateType) {
        Iterator recordIterator = recordList.iterator();

        while(recordIterator.hasNext()) {
            DynamicObject record = (DynamicObject)recordIterator.next();
            this.copyCaRecord(record, wfTemplateType);
            record.set("hadwrittenoff", Boolean.TRUE);
        }

        DynamicObject[] records = recordList.toArray(new DynamicObject[recordList.size()]);
        SaveServiceHelper.update(records);
    }

    /**
     * Unlike the up/down and left/right case, the written-off flag goes on every entry line rather
     * than the head. Copies are collected so their ids can be passed to cost accounting.
     */
    private void mainAssRecordCaDeal(BackWfParam ecParam, List<DynamicObject> recordList, Set<Long> ids, WriteoffTemplateTypeEnum wfTemplateType) {
        List<DynamicObject> caRecords = new ArrayList(16);
        Iterator recordIterator = recordList.iterator();

        while(recordIterator.hasNext()) {
            DynamicObject record = (DynamicObject)recordIterator.next();
            DynamicObject copyRecord = this.copyCaRecord(record, wfTemplateType);
            caRecords.add(copyRecord);
            DynamicObjectCollection entryList = record.getDynamicObjectCollection("entry");
            Iterator entryIterator = entryList.iterator();

            while(entryIterator.hasNext()) {
                DynamicObject entry = (DynamicObject)entryIterator.next();
                entry.set("e_hadwrittenoff", Boolean.TRUE);
            }
        }

        DynamicObject[] records = recordList.toArray(new DynamicObject[recordList.size()]);
        SaveServiceHelper.update(records);
        Map<String, Object> paramMap = ecParam.getParamMap();
        // caBillType, caType and caBillIdMapping are read from the caller-supplied paramMap and
        // may be absent.
        String caBillType = (String)paramMap.get("caBillType");
        String caType = (String)paramMap.get("caType");
        // A null caType does not equal ca_scm, so it still enters the verification and
        // cost-accounting branch.
        if (!CA_SCM.equals(caType)) {
            Map<Object, Object> caBillIdMapping = (Map)paramMap.get("caBillIdMapping");
            CommonParam commonParam = new CommonParam();
            Map<String, Object> map = new HashMap(8);
            map.put("billentitykey", caBillType);
            // Keys become mains and values become assts, read from the same map so the two lists
            // stay aligned by position. A null mapping sends null for both.
            map.put("mains", caBillIdMapping == null ? null : new ArrayList(caBillIdMapping.keySet()));
            map.put("assts", caBillIdMapping == null ? null : new ArrayList(caBillIdMapping.values()));
            commonParam.put("verifymap", map);
            // Only these two bill types trigger red/blue verification; any other caBillType goes
            // straight to the cost-accounting call.
            if (AP_FINAPBILL.equals(caBillType)) {
                ECServiceHelper.execute("ca_redbuleverify", "redbuleverify", "fi", "ap", "fi", "ApWrittenOffRedBuleVerifyECService", commonParam);
            }

            if (AR_REVCFMBILL.equals(caBillType)) {
                ECServiceHelper.execute("ca_redbuleverify", "redbuleverify", "fi", "ar", "fi", "ArWrittenOffRedBuleVerifyECService", commonParam);
            }

            logger.info("冲销后调用核算接口");
            // The copies already carry ids because copyCaRecord assigned them and saved each copy.
            List<Long> caIds = caRecords.stream().map(n -> (Long) n.getPkValue()).collect(Collectors.toList());
            // The same parameter object is mutated and reused as the plugin payload: original ids
            // as verify ids, copy ids as red verify ids, and caCalService as the method to run.
            ecParam.setVerifyRecordIds(ids);
            ecParam.setRedVerifyRecordIds(caIds);
            ecParam.setPluginMethodName(CA_CAL_SERVICE);
            ECServiceHelper.execute("msmod_backwriteoff", "msmod_backwf_plugin", "mpscmm", "mscommon", "BackWfPluginService", ecParam);
        }
    }

    /**
     * Deep-clones the record, gives it a new id, and negates head and entry amounts. Link data
     * cloned from the source is cleared and replaced by a single link from the original to the
     * copy. Each copy is saved on its own, one save per record.
     */
    private DynamicObject copyCaRecord(DynamicObject record, WriteoffTemplateTypeEnum wfTemplateType) {
        DynamicObject copyRecord = (DynamicObject)OrmUtils.clone(record, true, true);
        DynamicObjectUtil.setBillId(copyRecord);
        this.copyBillSetHeadField(record, copyRecord, wfTemplateType);
        DynamicObjectCollection copyBillEntryList = this.copyBillSetEntryField(record, copyRecord, wfTemplateType);
        BotpLinkHelper.clearBillLink(copyRecord);
        BotpLinkHelper.clearBillEntryLink(copyBillEntryList);
        BotpLinkHelper.addBillLink(record, copyRecord);
        SaveServiceHelper.save(new DynamicObject[]{copyRecord});
        return copyRecord;
    }

    private void copyBillSetHeadField(DynamicObject srcBill, DynamicObject copyData, WriteoffTemplateTypeEnum wfTemplateType) {
        String billType = srcBill.getDataEntityType().getName();
        // The amount and quantity field list comes from the bill type's name. A null value is left
        // untouched, while 120.50 becomes -120.50.
        List<String> proList = CommonUtils.getAmountAndQtyFieldList(copyData, billType);
        Iterator fieldIterator = proList.iterator();

        while(fieldIterator.hasNext()) {
            String field = (String)fieldIterator.next();
            BigDecimal bigDecimal = srcBill.getBigDecimal(field);
            if (bigDecimal != null) {
                copyData.set(field, BigDecimal.ZERO.subtract(bigDecimal));
            }
        }

        // Up/down and left/right copies carry the reversal mark on the head; main/assist copies
        // carry it on each entry instead.
        if (WriteoffTemplateTypeEnum.TEMPLATE_UP_DOWN == wfTemplateType || WriteoffTemplateTypeEnum.TEMPLATE_LEFT_RIGHT == wfTemplateType) {
            copyData.set("iswrittenoff", Boolean.TRUE);
        }

    }

    /**
     * Every entry gets its amounts negated. Main/assist entries are also marked as reversal lines,
     * with a remark joining the charge-off label and the original bill number, and e_hadwrittenoff
     * is set false. The originals get true for that flag in mainAssRecordCaDeal.
     */
    private DynamicObjectCollection copyBillSetEntryField(DynamicObject srcBill, DynamicObject copyData, WriteoffTemplateTypeEnum wfTemplateType) {
        String billEntryKey = "entry";
        DynamicObjectCollection copyBillEntryList = copyData.getDynamicObjectCollection(billEntryKey);
        List<String> proList = CommonUtils.getAmountAndQtyFieldList(copyData, billEntryKey);
        // The bill number field key is read from the entity metadata, which requires the copy's
        // type to be a bill entity.
        String billNoKey = ((BillEntityType)copyData.getDataEntityType()).getBillNo();
        String origBillNo = srcBill.getString(billNoKey);
        String remark = WfConnectUtil.strConnect(new String[]{EngineLang.chargeOff(), origBillNo});

        for(int i = 0; i < copyBillEntryList.size(); ++i) {
            DynamicObject copyEntry = copyBillEntryList.get(i);
            if (WriteoffTemplateTypeEnum.TEMPLATE_MAIN_ASSIST == wfTemplateType) {
                copyEntry.set("e_writtenoffremark", remark);
                copyEntry.set("e_iswrittenoff", Boolean.TRUE);
                copyEntry.set("e_hadwrittenoff", Boolean.FALSE);
            }

            Iterator fieldIterator = proList.iterator();

            // Negate amounts and quantities on the reversing entry
            while(fieldIterator.hasNext()) {
                String field = (String)fieldIterator.next();
                BigDecimal value = copyEntry.getBigDecimal(field);
                if (value != null) {
                    copyEntry.set(field, BigDecimal.ZERO.subtract(value));
                }
            }
        }

        return copyBillEntryList;
    }

    /**
     * A new factory is built on each call; isCa tells extensions whether charge-off or deletion
     * follows.
     */
    private void doBackPlugin(Long wfTypeId, List<DynamicObject> records, Boolean isCa) {
        (new UnWfPluginExtFactory()).beforeWfRecordDelete(records, wfTypeId, isCa);
    }

    /**
     * Records are loaded by id through the entity metadata. A null or empty result becomes an
     * empty list; otherwise the list is a fixed-size view over the loaded array.
     */
    private List<DynamicObject> getRecords(String billType, List<Object> ids) {
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(billType);
        DynamicObject[] loaded = BusinessDataServiceHelper.load(ids.toArray(), dataEntityType);
        return loaded != null && loaded.length > 0 ? Arrays.asList(loaded) : Collections.emptyList();
    }

    /**
     * Idempotency is keyed on this class name and the parameter, and is kept alive for 60000 ms,
     * that is 60 seconds.
     */
    public IdempotentProperties getIdempotentProperties(Object param, Object extra) {
        IdempotentProperties idempotentProperties = DefaultEcServiceIdempotentProperties.generate(this.getClass().getName(), param);
        idempotentProperties.setAlivedTime(60000L);
        return idempotentProperties;
    }
}
